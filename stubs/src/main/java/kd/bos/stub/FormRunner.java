package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in host: opens a form on a data file and takes a user's actions, one a line, from a script or standard
 * input; prints what the form shows. new, load and copy open the form afresh, as a new page. Usage: FormRunner &lt;data.json&gt; &lt;formId&gt; [script]
 */
public final class FormRunner {
    private FormRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: FormRunner <data.json> <formId> [script]");
            System.exit(2);
        }
        DataStore.load(args[0]);
        FormView view = new FormView(args[1]);
        BufferedReader in = args.length > 2 ? Files.newBufferedReader(Paths.get(args[2]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String command = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
            if (command.isEmpty()) {
                continue;
            }
            System.out.println("> " + command);
            if (command.matches("(new|load|copy)\\b.*")) {
                view = new FormView(args[1]);
                printed = 0;
            }
            try {
                run(view, command.split("\\s+"));
            } catch (RuntimeException e) {
                view.log("error: " + e.getMessage());
            }
            for (; printed < view.getMessages().size(); printed++) {
                System.out.println(view.getMessages().get(printed));
            }
        }
    }

    private static void run(FormView view, String[] words) {
        switch (words[0]) {
            case "new":
                Map<String, String> params = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    String[] param = words[i].split("=", 2);
                    params.put(param[0], param.length > 1 ? param[1] : "");
                }
                view.openNew(params);
                break;
            case "load":
            case "copy":
                view.open(words[1], "copy".equals(words[0]));
                break;
            case "set":
                view.setValue(words[1], "null".equals(words[2]) ? null : words[2], row(words, 3));
                break;
            case "row":
                view.focusRow(words[1], row(words, 2));
                break;
            case "addrow":
                view.addRow(words[1]);
                break;
            case "op":
                view.operate(words[1]);
                break;
            case "click":
                view.click(words[1]);
                break;
            case "link":
                view.link(words[1], row(words, 2));
                break;
            case "f7":
                view.f7(words[1], row(words, 2));
                break;
            case "answer":
                view.answer(words[1]);
                break;
            case "import":
                view.importFile(words[1], words.length > 2 ? words[2] : "new");
                break;
            case "show":
                view.log(view.show());
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    private static int row(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : -1;
    }
}
