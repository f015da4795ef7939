/*
 * Stand-in for the point-of-sale program's side of its Access database: it creates the .mdb file
 * named on its command line when missing and runs the SQL statements read from standard input on
 * it, printing the rows of each query. Statements end with ';' at the end of a line; lines that
 * start with "--" are comments.
 * Start: java -cp "target/classes:target/lib/*" pos.PosDatabase trial.mdb < stubs/pos/apcs.sql
 */
package pos;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class PosDatabase {

    public static void run(String file, String sql) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2003");
        try {
            Statement stmt = con.createStatement();
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                if (statement.trim().isEmpty()) {
                    continue;
                }
                if (stmt.execute(statement)) {
                    ResultSet rs = stmt.getResultSet();
                    int columns = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuffer row = new StringBuffer();
                        for (int i = 1; i <= columns; i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        System.out.println(row);
                    }
                }
            }
        } finally {
            con.close();
        }
    }

    public static void main(String[] args) throws Exception {
        InputStream in = System.in;
        run(args[0], new String(in.readAllBytes(), "UTF-8"));
    }
}
