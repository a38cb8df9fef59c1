package ch.admin.smclient.model;

import java.io.Serializable;

/**
 * Two values kept together, e.g. a protocol receipt's message and header file. Kept in jBPM
 * process variables and used as a map key, so it is Serializable and compares by its values.
 */
public class Pair<A, B> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final A first;

    private final B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }

    @Override
    public int hashCode()
    {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Pair))
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }
}
