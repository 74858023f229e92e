// Stand-in for the host platform API (kd.bos): a list column: its field, type, visibility, hyperlink and the base-data entity its value is read as.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldType;
    private boolean hide;
    private boolean hyperlink;
    private String entity;

    /** The data field the column shows, which is its field key. */
    public String getDateIndex() {
        return this.getFieldKey();
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return this.hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHyperlink() {
        return this.hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getEntity() {
        return this.entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
