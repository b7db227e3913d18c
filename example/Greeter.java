/**
 * Supplies the fixed text HotLoadExample prints until a reload replaces it.
 */
public class Greeter {
    public static String message() {
        return "hello v1";
    }
}
