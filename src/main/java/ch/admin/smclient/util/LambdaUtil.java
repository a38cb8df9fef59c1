package ch.admin.smclient.util;

import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Stream helpers.
 */
public final class LambdaUtil {

    private LambdaUtil() {
    }

    /**
     * Collects a stream of at most one element into an Optional; more than one element is an
     * IllegalStateException.
     */
    public static <T> Collector<T, ?, Optional<T>> zeroOrOne() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            if (list.size() > 1) {
                throw new IllegalStateException("more than one element: " + list.size());
            }
            return list.stream().findFirst();
        });
    }
}
