/*
 * Plain mutable record of a title, page, x/y point, level and type.
 */
package com.drarorel.android.cnkireader;

public class CatalogElement {
    public String Title;
    public int Page;
    public int x,y;
    public int Level;
    public int Type;
    
    public CatalogElement() {
    
    }

}
