/*
 * Holds one shared logger for exceptions.log, made lazily by the synchronized getInstance. It
 * reuses CardsLogger's time-stamped append, and log joins process name, ticket, amount and message
 * into a single line.
 */
package Cards;

/**
 * Appends one time-stamped line an exception to exceptions.log in the working folder.
 */
public class CardsExceptionLogger extends CardsLogger {
    private static CardsExceptionLogger instance = null;

    CardsExceptionLogger() {
        super("exceptions.log");
    }

    public static synchronized CardsExceptionLogger getInstance() {
        if (instance == null) {
            instance = new CardsExceptionLogger();
        }
        return instance;
    }

    public void log(String processName, String ticket, String amount, String exceptionMessage) {
        log(processName + " ticket: " + ticket + " amount: " + amount + " " + exceptionMessage);
    }
}
