package ch.admin.smclient.util;

/**
 * A holder of one value, so that a method can hand a result back through a parameter.
 */
public class IndirectReference<T> {

    private T ref;

    public IndirectReference(T ref) {
        this.ref = ref;
    }

    public T getRef() {
        return ref;
    }

    public void setRef(T ref) {
        this.ref = ref;
    }
}
