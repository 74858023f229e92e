// Stand-in for the host platform API (kd.bos): the view file of a report form (forms/<formId>.json): plug-ins, fields and list columns.
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

final class FormFile {

    /** A field of the form: kind is text, textbutton, combo, checkbox, date, basedata or mulbasedata. */
    static final class Field {
        final String key;
        final String kind;
        final String entity;
        final boolean filter;
        final String def;

        Field(JsonNode node) {
            this.key = node.get("key").asText();
            this.kind = node.get("kind").asText();
            this.entity = node.path("entity").asText(null);
            this.filter = node.path("filter").asBoolean(false);
            this.def = node.path("default").asText(null);
        }

        boolean isBaseData() {
            return "basedata".equals(this.kind) || "mulbasedata".equals(this.kind);
        }
    }

    final String formId;
    final String appId;
    final String formPlugin;
    final String dataPlugin;
    final Map<String, Field> fields = new LinkedHashMap<>();
    private final JsonNode columns;

    private FormFile(JsonNode root) {
        this.formId = root.get("formId").asText();
        this.appId = root.path("appId").asText(null);
        this.formPlugin = root.get("formPlugin").asText();
        this.dataPlugin = root.get("dataPlugin").asText();
        for (JsonNode node : root.path("fields")) {
            Field field = new Field(node);
            this.fields.put(field.key, field);
        }
        this.columns = root.path("columns");
    }

    /** The list columns as the view defines them, made anew for each query. */
    List<AbstractReportColumn> newColumns() {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (JsonNode node : this.columns) {
            list.add(column(node));
        }
        return list;
    }

    static boolean exists(String formId) {
        return FormFile.class.getClassLoader().getResource(path(formId)) != null;
    }

    static FormFile read(String formId) {
        try (InputStream in = FormFile.class.getClassLoader().getResourceAsStream(path(formId))) {
            if (in == null) {
                throw new IllegalArgumentException("no view file " + path(formId));
            }
            return new FormFile(new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path(formId), e);
        }
    }

    private static String path(String formId) {
        return "forms/" + formId + ".json";
    }

    private static AbstractReportColumn column(JsonNode node) {
        AbstractReportColumn column;
        if (node.has("children")) {
            ReportColumnGroup group = new ReportColumnGroup();
            for (JsonNode child : node.get("children")) {
                group.getChildren().add(column(child));
            }
            column = group;
        } else {
            ReportColumn leaf = new ReportColumn();
            leaf.setHide(node.path("hidden").asBoolean(false));
            leaf.setHyperlink(node.path("hyperlink").asBoolean(false));
            leaf.setEntity(node.path("entity").asText(null));
            column = leaf;
        }
        column.setFieldKey(node.get("key").asText());
        column.setCaption(new LocaleString(node.path("caption").asText(column.getFieldKey())));
        return column;
    }
}
