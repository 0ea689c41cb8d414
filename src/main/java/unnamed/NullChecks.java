/*
 * Static guards that throw NullPointerException naming the parameter or expression when a value is
 * null, and return quietly otherwise; throwUninitialized always throws IllegalStateException
 * naming the property. The private constructor keeps the class from being instantiated.
 */
package unnamed;

/** The null checks that compiled Kotlin code calls. */
public final class NullChecks {

    private NullChecks() {
    }

    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("Value must not be null");
        }
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void throwUninitialized(String property) {
        throw new IllegalStateException("lateinit property " + property + " has not been initialized");
    }
}
