/**
 * Redeclares toString as an interface method; TextSanitizer implements this interface.
 */
public interface Describable {
    String toString();
}
