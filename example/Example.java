/*
 * Runs the space once. It writes two books and commits them, reads the book from before 1970 with
 * an SQL query, and takes the book whose title starts with Neuro. It then commits that take and
 * prints how many books remain.
 */
package example;

import org.bririlio.space.SimpleSpace;
import org.bririlio.table.query.SimpleSqlQuery;

/** Writes two books, reads one back by SQL, takes the other. Run with: bash example/run */
public class Example {
    public static void main(String[] args) {
        SimpleSpace space = new SimpleSpace();
        space.write(new Book("978-0", "Dune", 1965));
        space.write(new Book("978-1", "Neuromancer", 1984));
        // Both writes are committed before any query runs against them.
        space.commit();

        Book read = space.read(new SimpleSqlQuery<>("SELECT * FROM example.Book WHERE year < 1970", Book.class));
        System.out.println("read:  " + read);

        Book taken = space.take(new SimpleSqlQuery<>("SELECT * FROM example.Book WHERE title LIKE 'Neuro%'", Book.class));
        space.commit();
        System.out.println("taken: " + taken);
        // Dune was only read, not taken, so this prints 1 book(s).
        System.out.println("left:  " + space.size(Book.class) + " book(s)");
    }
}
