/*
 * Holder for one menu entry, with public title, icon and date text set by the constructor.
 */
package mobi.zennotix.persgroep.tvapp.models;

import android.graphics.drawable.Drawable;

public class MenuWrapper {
    public String title;
    public Drawable icon;
    public String date;

    public MenuWrapper(String title, Drawable icon, String date){
        this.title = title;
        this.icon = icon;
        this.date = date;
    }
}
