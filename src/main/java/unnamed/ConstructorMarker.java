package unnamed;

/** Marks the synthetic constructors of Kotlin companions; never instantiated. */
public final class ConstructorMarker {

    private ConstructorMarker() {
    }
}
