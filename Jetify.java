// Rewrites an aar from the old support library to androidx, as Android's build does: java Jetify.java IN OUT
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;

class Jetify {
    public static void main(String[] args) {
        // args[0] is the input aar and args[1] the output; both must be given or indexing throws.
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false,
                false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
            .transform(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), false);
    }
}
