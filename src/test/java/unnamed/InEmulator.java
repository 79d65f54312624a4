package unnamed;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method in a freshly started GameMidlet: MicroEmulator starts it with no window
 * (240 x 320, record stores in memory) in its own MIDlet class loader, and the test class is
 * loaded through that loader, so that the test sees the running game's classes.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    public InEmulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory",
                        "--propertiesjad", "game.jad", "m.GameMidlet"});
                ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                Class<?> test = loader.loadClass(getTestClass().getName());
                try {
                    test.getMethod(method.getName()).invoke(test.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
