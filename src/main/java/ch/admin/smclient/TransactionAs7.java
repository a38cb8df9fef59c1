/*
 * Replaces Seam's built-in transaction component by registering under the same name with install
 * precedence 20. It locates the container's UserTransaction by trying several JNDI names in turn.
 */
package ch.admin.smclient;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.transaction.Transaction;
import org.jboss.seam.util.Naming;

@Name("org.jboss.seam.transaction.transaction")
@Scope(ScopeType.EVENT)
@Install(precedence = 20)
@BypassInterceptors
public class TransactionAs7 extends Transaction {
	
	@Override
    protected UserTransaction getUserTransaction() throws NamingException {
       InitialContext context = Naming.getInitialContext();
       try {
          return (UserTransaction) context.lookup("java:comp/UserTransaction");
       }
       catch (NamingException ne) {
          try {
             return (UserTransaction) context.lookup("java:jboss/UserTransaction");
          }
          catch (Exception ignore) {
             // The plain name is only accepted if getStatus succeeds on the object found.
             try {
                UserTransaction ut = (UserTransaction) context.lookup("UserTransaction");
                // make sure UserTransaction can be used by checking the status
                ut.getStatus();
                return ut;
             }
             catch (Exception e) {
                // If every lookup fails, the first lookup's NamingException is rethrown, so the
                // caller sees why the standard java:comp name failed.
                throw ne;
             }
          }
       }
    }

}
