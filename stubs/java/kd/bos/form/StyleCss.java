// Stand-in for the host's inline style of a shown form.
package kd.bos.form;

public class StyleCss {
    private String marginLeft;
    private String marginRight;
    private String width;
    private String height;

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
