/*
 * Offers Java Sound a single mixer, built as a dynamic proxy, whose getLine hands out a new proxy
 * Clip on every call. The clips play nothing and only update the shared static started on start,
 * stop and close. Every method the handlers do not answer returns a zero-like value from empty(),
 * so callers get defaults instead of errors.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines without one: a Java Sound mixer whose clips play
 * nothing but remember how many sample frames were opened on the last clip started.
 * Registered for the tests in META-INF/services.
 */
public class TestSoundCard extends MixerProvider {
    /** The length in frames of the sound started last, or 0. */
    public static volatile long started;

    /**
     * The anonymous subclass is needed because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "project", "sound card stand-in", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info argument is ignored, and each call builds a new mixer proxy.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] {Mixer.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                }
                if (name.equals("isLineSupported")) {
                    // Only Clip lines are reported as supported, so requests for other line types
                    // get false.
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                }
                if (name.equals("getLine")) {
                    return clip();
                }
                return empty(m);
            }
        });
    }

    static Clip clip() {
        return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] {Clip.class}, new InvocationHandler() {
            // This clip's frame count, taken only from open(AudioInputStream); other open
            // overloads leave it as it was, and getFrameLength can be AudioSystem.NOT_SPECIFIED
            // for a stream of unknown length.
            long frames;

            public Object invoke(Object proxy, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("open") && args != null && args[0] instanceof AudioInputStream) {
                    frames = ((AudioInputStream) args[0]).getFrameLength();
                } else if (name.equals("start")) {
                    started = frames;
                } else if (name.equals("stop") || name.equals("close")) {
                    started = 0;
                }
                return empty(m);
            }
        });
    }

    /**
     * A proxy must not return null for a primitive return type, since unboxing it throws
     * NullPointerException. boolean, int, long and float get zero values, arrays get an empty
     * array of the right component type, and every other type, void included, gets null.
     */
    static Object empty(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) {
            return false;
        }
        if (t == int.class) {
            return 0;
        }
        if (t == long.class) {
            return 0L;
        }
        if (t == float.class) {
            return 0f;
        }
        if (t.isArray()) {
            return java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
        }
        return null;
    }
}
