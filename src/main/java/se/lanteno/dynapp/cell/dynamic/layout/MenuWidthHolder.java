/*
 * Exposes a menu width as an int through a paired setter and getter.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

public interface MenuWidthHolder {
    void setMenuWidth(int width);

    int getMenuWidth();
}
