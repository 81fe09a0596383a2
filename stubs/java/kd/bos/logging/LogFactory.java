// Stand-in for the host's log factory: writes to standard error only when -Dstub.log=true.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        boolean on = Boolean.getBoolean("stub.log");
        return new Log() {
            public void info(String msg, Object... args) {
                print("INFO", msg);
            }

            public void error(String msg, Object... args) {
                print("ERROR", msg);
            }

            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            private void print(String level, String msg) {
                if (on) {
                    System.err.println(level + " " + cls.getSimpleName() + ": " + msg);
                }
            }
        };
    }
}
