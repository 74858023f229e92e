// Stand-in for the host platform API (kd.bos): a logger.
package kd.bos.logging;

public interface Log {

    void info(String pattern, Object... args);
}
