/*
 * Record type used by the example: isbn is the primary key and title an indexed column, both
 * declared on their getters. Year carries no index annotation. The nullable Integer lets a year be
 * left unset.
 */
package example;

import org.bririlio.annotation.Indexed;

/** A POJO as the space expects it: a primary key, getters and setters, a no-argument constructor. */
public class Book {
    private String isbn;
    private String title;
    private Integer year;

    /**
     * An empty constructor plus setters lets a Book be built empty and then filled field by field.
     */
    public Book() {
    }

    public Book(String isbn, String title, Integer year) {
        this.isbn = isbn;
        this.title = title;
        this.year = year;
    }

    @Indexed(primaryKey = true)
    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    @Indexed
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return "Book[" + isbn + ", " + title + ", " + year + "]";
    }
}
