import com.ralratra.utils.applet.dbclient.ResultArray;
import com.ralratra.utils.applet.dbclient.SqlOperation;

/**
 * Creates a table through AppletDBServlet, inserts two rows and prints them back.
 * Run: java -cp dbclient/target/classes examples/ClientExample.java http://localhost:8080/AppletDBServlet
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // args[0] is the servlet URL; with no argument this throws ArrayIndexOutOfBoundsException.
        SqlOperation.config(args[0]);
        // Dropping first lets reruns succeed, since CREATE TABLE fails when the table exists.
        SqlOperation.executeUpdate("DROP TABLE IF EXISTS example_person");
        SqlOperation.executeUpdate("CREATE TABLE example_person (id INT PRIMARY KEY, name VARCHAR(40))");
        SqlOperation.executeUpdate("INSERT INTO example_person VALUES (1, 'Ada'), (2, 'Linus')");
        // ORDER BY makes output deterministic: "1 Ada" then "2 Linus".
        ResultArray rows = SqlOperation.executeQuery("SELECT id, name FROM example_person ORDER BY id");
        while (rows.next()) {
            System.out.println(rows.getInt("id") + " " + rows.getString("name"));
        }
    }
}
