/*
 * Formats messages with its own $-placeholder syntax before passing them to an SLF4J Logger. Each
 * level method returns early when the logger or message is null or the level is disabled, so parse
 * runs only for messages that will be written. Building an instance also puts the process id from
 * UniqueIdSeed into the MDC under "PID".
 */
package org.bririlio.util;

import java.lang.reflect.Array;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MicroLogger {
    private Logger log;
    private static UniqueIdSeed seed = new UniqueIdSeed();

    public MicroLogger(Logger log) {
        this.log = log;
        if (seed == null) {
            seed = new UniqueIdSeed();
        }
        // MDC values belong to the current thread, so only the thread that builds this logger gets
        // the PID entry.
        MDC.put("PID", "" + seed.getProcessId());
    }

    public MicroLogger(Class<?> clazz) {
        this(LoggerFactory.getLogger(clazz));
    }

    public Logger getLogger() {
        return log;
    }

    public void trace(String msg, Object... args) {
        if (log == null || msg == null || !log.isTraceEnabled()) {
            return;
        }
        log.trace(parse(msg, args));
    }

    public void debug(String msg, Object... args) {
        if (log == null || msg == null || !log.isDebugEnabled()) {
            return;
        }
        log.debug(parse(msg, args));
    }

    public void info(String msg, Object... args) {
        if (log == null || msg == null || !log.isInfoEnabled()) {
            return;
        }
        log.info(parse(msg, args));
    }

    /**
     * warn and error take the throwable before the format arguments; a null throwable logs only
     * the formatted message.
     */
    public void warn(String msg, Throwable e, Object... args) {
        if (log == null || msg == null || !log.isWarnEnabled()) {
            return;
        }
        if (e != null) {
            log.warn(parse(msg, args), e);
        } else {
            log.warn(parse(msg, args));
        }
    }

    public void error(String msg, Throwable e, Object... args) {
        if (log == null || msg == null || !log.isErrorEnabled()) {
            return;
        }
        if (e != null) {
            log.error(parse(msg, args), e);
        } else {
            log.error(parse(msg, args));
        }

    }

    private static enum State {
        START, DOLLAR, NUMBER;
    }

    /**
     * "$$" gives a literal '$', "$*" takes the next argument in turn, and '$' followed by digits
     * takes the argument at that zero-based index. Example: parse("a $1 b $* $$", "x", "y") gives
     * "a y b x $".
     */
    public static String parse(String msg, Object... args) {
        if (msg == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int autoIndex = 0;
        State state = State.START;
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);
            switch (state) {
            case START:
                if (c == '$') {
                    state = State.DOLLAR;
                    index = 0;
                    continue;
                }
                sb.append(c);
                continue;

            case DOLLAR:
                if (c == '$') {
                    sb.append(c);
                    state = State.START;
                    continue;
                }
                // "$*" keeps its own counter, separate from explicit indices, so "$1 $*" prints
                // argument 1 and then argument 0.
                if (c == '*') {
                    index = autoIndex++;
                    state = State.START;
                    sb.append(printArgs(index, args));
                    continue;
                }

            // DOLLAR falls through to this case. Any other character after '$' is copied and the
            // '$' itself is dropped, so "$a" becomes "a".
            case NUMBER:
                if (c >= '0' && c <= '9') {
                    index = index * 10 + (c - '0');
                    state = State.NUMBER;
                }
                // The end-of-message check flushes a trailing index, so in "v=$0" argument 0 is
                // appended right after its last digit.
                if (c < '0' || c > '9' || i + 1 == msg.length()) {
                    if (state == State.NUMBER) {
                        state = State.START;
                        sb.append(printArgs(index, args));
                        if (c >= '0' && c <= '9') {
                            continue;
                        }
                    }
                    // A '$' right after digits starts the next placeholder, so "$0$1" prints both
                    // arguments.
                    if (c == '$') {
                        state = State.DOLLAR;
                        index = 0;
                    } else {
                        sb.append(c);
                        state = State.START;
                    }
                }
                continue;
            } // end switch
        } // end for

        return sb.toString();
    }

    /**
     * Bad references become text rather than exceptions: null args gives "arg-error", and an index
     * past the end gives "array-error". Arrays, of objects or primitives, print as "{ [a]  [b] }".
     */
    private static String printArgs(int index, Object... args) {
        if (args == null) {
            return "arg-error";
        }
        if (args.length <= index) {
            return "array-error";
        }
        if (args[index] == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        if (args[index].getClass().isArray()) {
            Object ao = args[index];
            sb.append('{');
            for (int i = 0; i < Array.getLength(ao); i++) {
                sb.append(" [" + Array.get(ao, i) + "] ");
            }
            sb.append('}');
        } else {
            sb.append("" + args[index]);
        }
        return sb.toString();
    }
}
