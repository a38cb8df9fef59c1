/* Stand-in for JBoss Seam 2 (not served by any registry): EL value and method expressions over the Seam
   contexts, in a JSF request through its ELContext, elsewhere through an ELContext of its own. */
package org.jboss.seam.core;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.faces.context.FacesContext;

import org.jboss.seam.el.SeamELResolver;

public class Expressions {

    private static final Expressions INSTANCE = new Expressions();
    private static volatile ExpressionFactory factory;

    public static Expressions instance() {
        // This stub hands out one shared object, while Seam looks up the application-scoped
        // Expressions component, so a component installed to replace it is never used here.
        return INSTANCE;
    }

    public ExpressionFactory getExpressionFactory() {
        FacesContext faces = FacesContext.getCurrentInstance();
        if (faces != null) {
            return faces.getApplication().getExpressionFactory();
        }
        if (factory == null) {
            factory = ExpressionFactory.newInstance();
        }
        return factory;
    }

    public ELContext getELContext() {
        FacesContext faces = FacesContext.getCurrentInstance();
        if (faces != null) {
            return faces.getELContext();
        }
        StandardELContext context = new StandardELContext(getExpressionFactory());
        context.addELResolver(new SeamELResolver());
        return context;
    }

    public ValueExpression<Object> createValueExpression(String expression) {
        return new ValueExpression<Object>(expression, Object.class);
    }

    public <T> ValueExpression<T> createValueExpression(String expression, Class<T> type) {
        return new ValueExpression<T>(expression, type);
    }

    public MethodExpression<Object> createMethodExpression(String expression) {
        return new MethodExpression<Object>(expression);
    }

    public class ValueExpression<T> {
        private final String expression;
        private final Class<T> type;

        ValueExpression(String expression, Class<T> type) {
            this.expression = expression;
            this.type = type;
        }

        public javax.el.ValueExpression toUnifiedValueExpression() {
            return getExpressionFactory().createValueExpression(getELContext(), expression, type);
        }

        @SuppressWarnings("unchecked")
        public T getValue() {
            return (T) toUnifiedValueExpression().getValue(getELContext());
        }

        public void setValue(T value) {
            toUnifiedValueExpression().setValue(getELContext(), value);
        }

        public String getExpressionString() {
            return expression;
        }
    }

    public class MethodExpression<T> {
        private final String expression;

        MethodExpression(String expression) {
            this.expression = expression;
        }

        @SuppressWarnings("unchecked")
        public T invoke(Object... args) {
            ELContext context = getELContext();
            return (T) getExpressionFactory().createMethodExpression(context, expression, Object.class, new Class[0])
                    .invoke(context, args);
        }

        public String getExpressionString() {
            return expression;
        }
    }
}
