// Stand-in for the host platform API (kd.bos): loggers over java.util.logging; "{}" takes the next argument.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return (pattern, args) -> {
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = pattern.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(pattern, from, at).append(arg);
                from = at + 2;
            }
            // Logs at FINE, not INFO, so default java.util.logging settings hide it.
            logger.fine(text.append(pattern.substring(from)).toString());
        };
    }
}
