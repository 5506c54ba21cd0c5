package pimm.launcher.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class LauncherCopyCatalogTest {
    private static LauncherCopyCatalog catalog(String json) {
        return LauncherCopyCatalog.from(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void serverTextsReplaceBuiltInTextsAndAnEmptyCatalogRestoresThem() {
        JPanel root = new JPanel();
        JLabel title = new JLabel("Играть");
        JButton save = new JButton("Сохранить");
        JTextField input = new JTextField("Играть");
        JPanel nested = new JPanel();
        nested.add(save);
        root.add(title);
        root.add(nested);
        root.add(input);

        LauncherCopyCatalog remote = catalog("{\"revision\":\"r7\",\"copy\":{\"Играть\":\"В игру\","
                + "\"Сохранить\":\"Готово\",\"long\":\"" + "x".repeat(1201) + "\",\"obj\":{}}}");
        assertEquals("r7", remote.revision());
        assertEquals(2, remote.size(), "oversized and non-text values are skipped");
        remote.apply(root);
        assertEquals("В игру", title.getText());
        assertEquals("Готово", save.getText());
        assertEquals("Играть", input.getText(), "editable fields are user input");

        title.setText("Другое");
        catalog("{\"copy\":{\"Другое\":\"Новое\"}}").apply(root);
        assertEquals("Новое", title.getText(), "text set by the program becomes the new key");
        LauncherCopyCatalog.empty().apply(root);
        assertEquals("Другое", title.getText());
        assertEquals("Сохранить", save.getText());
    }
}
