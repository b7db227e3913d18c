import com.calvonia.framework.agent.ScriptHotLoadWatch;

/**
 * Example caller. Arguments: the folder holding the windforce-agent jar, the script folder.
 * Prints Greeter.message() every second; a Greeter.class dropped into the script folder changes it.
 */
public class HotLoadExample {
    public static void main(String[] args) throws Exception {
        ScriptHotLoadWatch.listenReloadClass(clazz -> System.out.println("reloaded " + clazz.getName()));
        ScriptHotLoadWatch.start(args[0], args[1]);
        while (true) {
            System.out.println(Greeter.message());
            Thread.sleep(1000);
        }
    }
}
