import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportForm;

/**
 * Opens a report form on a data file and applies the user's steps in order:
 * ReportExample [data.json] formId step...; without a data file argument the system property
 * tmc.data names it. Steps: key=value (set a field as typed: base data by number, several
 * comma-separated; dates yyyy-MM-dd; checkbox true/false; nothing clears), search,
 * link:field@row, click:field, f7:field, pick:n, head:column,compare[,value] (no compare removes it).
 * Notifications, lists and opened forms print as they come; the report's columns and rows print last.
 */
public class ReportExample {

    public static void main(String[] args) {
        int first = 0;
        if (args.length > 0 && args[0].endsWith(".json")) {
            DataStore.loadFile(args[first++]);
        } else {
            DataStore.loadSetting();
        }
        if (args.length <= first) {
            System.out.println("usage: ReportExample [data.json] formId step...");
            return;
        }
        ReportForm form = ReportForm.open(args[first]);
        try {
            for (int i = first + 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                step(form, args[i]);
            }
        } catch (KDBizException e) {
            System.out.println("uncaught: " + e.getMessage());
        }
        form.print();
    }

    private static void step(ReportForm form, String step) {
        String arg = step.substring(step.indexOf(':') + 1);
        if ("search".equals(step)) {
            form.search();
        } else if (step.startsWith("link:")) {
            form.clickHyperlink(arg.substring(0, arg.indexOf('@')), Integer.parseInt(arg.substring(arg.indexOf('@') + 1)));
        } else if (step.startsWith("click:")) {
            form.clickButton(arg);
        } else if (step.startsWith("f7:")) {
            form.openF7(arg);
        } else if (step.startsWith("pick:")) {
            form.pick(Integer.parseInt(arg));
        } else if (step.startsWith("head:")) {
            String[] parts = arg.split(",", 3);
            form.setTableHeadFilter(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
        } else if (step.indexOf('=') > 0) {
            form.input(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }
}
