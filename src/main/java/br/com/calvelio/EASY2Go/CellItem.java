/*
 * Holds one menu entry: its label, target url, open state, a string index and an int id. An
 * optional list of child entries makes the menu a tree. The fields are public, so the getters and
 * direct field access read the same values.
 */
package br.com.calvelio.EASY2Go;

import java.util.List;

public class CellItem {
    public String url;
    public int id;
    public String itemLabel;
    public boolean openflag;
    public List<CellItem> submenuList;
    public String indice;

    public CellItem(String url, String itemLabel, boolean openflag, String indice, int id, List<CellItem> submenuList) {
        this.url = url;
        this.itemLabel = itemLabel;
        this.openflag = openflag;
        this.indice = indice;
        this.submenuList = submenuList;
        this.id = id;
    }

    public String getItemLabel() {
        return this.itemLabel;
    }

    public List<CellItem> getSubmenulist() {
        return this.submenuList;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isOpened() {
        return this.openflag;
    }
}
