/*
 * Appends time-stamped lines to a file whose path is fixed from user.dir at construction. The
 * synchronized getInstance makes the cards.log logger on its first call and logs the start line
 * then; later calls ignore their version argument. log is synchronized so lines from different
 * threads do not interleave.
 */
package Cards;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to cards.log in the working folder. There is one logger a program.
 */
public class CardsLogger {
    private static CardsLogger instance = null;
    String fileName = "";

    CardsLogger(String name) {
        fileName = System.getProperty("user.dir") + "/" + name;
    }

    public static synchronized CardsLogger getInstance(String version) {
        if (instance == null) {
            instance = new CardsLogger("cards.log");
            instance.log("Cards version " + version + " started");
        }
        return instance;
    }

    public synchronized void log(String text) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Opening in append mode keeps earlier lines and reopens the file on every call. A
            // write failure is only printed to standard error.
            FileWriter writer = new FileWriter(fileName, true);
            writer.write(timeFormat.format(new Date()) + " " + text + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
