/*
 * Checks the form, image-map and lexer rules on objects built directly, with no emulator: radio
 * groups and select lists with their reset, which points each map shape contains, and the HTML
 * lexer's token codes, tag names, attributes and decoded text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

/** The rules that forms, image maps and page parsing rest on. */
public class RulesTest {

    @Test
    public void radioButtonsOfOneNameExcludeEachOtherAndReset() {
        RadioGroup form = new RadioGroup("/x", null, null, null);
        RadioOption red = new RadioOption(form, "color", "red", true);
        RadioOption blue = new RadioOption(form, "color", "blue", false);
        RadioOption big = new RadioOption(form, "size", "big", true);
        // Radio buttons of both names share one group; selecting blue must clear red only, because
        // big has another name.
        form.addRadioButton(red);
        form.addRadioButton(blue);
        form.addRadioButton(big);
        blue.setSelected(true);
        assertFalse(red.isSelected());
        assertTrue(big.isSelected());
        // Reset returns each button to the checked flag it was built with.
        form.reset();
        assertTrue(red.isSelected());
        assertFalse(blue.isSelected());
    }

    /**
     * Builds a select named s whose options are labelled A, B and C with values a, b and c; a
     * starts selected, then c is selected too.
     */
    static ListOption select(boolean multiple) {
        ListOption select = new ListOption("s", multiple);
        for (String label : new String[] {"a", "b", "c"}) {
            select.getOptions().addElement(new Request(select, label.toUpperCase(), label, label.equals("a")));
        }
        ((Request) select.getOptions().elementAt(2)).setSelected(true);
        return select;
    }

    @Test
    public void singleSelectKeepsOneEntryMultipleKeepsMany() {
        ListOption single = select(false);
        // In a single select, choosing c clears a.
        assertFalse(((Request) single.getOptions().elementAt(0)).isSelected());
        assertEquals("c", single.getValue());
        assertEquals("C", single.getSelectedLabel());
        // Reset restores the option that started selected, a.
        single.reset();
        assertEquals("a", single.getValue());

        ListOption multiple = select(true);
        assertTrue(((Request) multiple.getOptions().elementAt(0)).isSelected());
        assertTrue(((Request) multiple.getOptions().elementAt(2)).isSelected());
        assertEquals("(multiple)", multiple.getSelectedLabel());
    }

    @Test
    public void mapAreaShapesContainTheirPoints() {
        MapArea rect = new MapArea(null, "r", MapArea.SHAPE_RECT, new int[] {0, 0, 20, 10});
        // Rect edges are inclusive, so the corner (20, 10) counts.
        assertTrue(rect.contains(20, 10));
        assertFalse(rect.contains(21, 5));
        MapArea circle = new MapArea(null, "c", MapArea.SHAPE_CIRCLE, new int[] {10, 10, 5});
        // (13, 14) lies at squared distance 9+16 = 25 from the centre, which equals the radius
        // squared and so counts; (14, 14) gives 32, which is outside.
        assertTrue(circle.contains(13, 14));
        assertFalse(circle.contains(14, 14));
        MapArea poly = new MapArea(null, "p", MapArea.SHAPE_POLY, new int[] {0, 0, 20, 0, 10, 20});
        assertTrue(poly.contains(10, 5));
        // At y 15 the triangle's left edge is at x 7.5, so x 2 is outside.
        assertFalse(poly.contains(2, 15));
        assertTrue(new MapArea(null, "d", MapArea.SHAPE_DEFAULT, null).contains(99, 99));
    }

    @Test
    public void lexerSplitsTagsTextAndDecodesEntities() throws Exception {
        HtmlLexer lexer = new HtmlLexer(new StringReader(
                "<!DOCTYPE html><?xml x?><!-- <b>no</b> --><INPUT type='checkbox' checked name=a&amp;b>"
                + "x &lt;&#65;&#x42;&nbsp;\ny</p>"));
        // The doctype, the processing instruction and the comment give no token, so the first
        // token is the input tag, code 2. Codes 4, 3 and 1 follow for text, end tag and end of
        // input.
        assertEquals(2, lexer.nextToken());
        assertEquals("input", lexer.getTagName());
        assertEquals("checkbox", lexer.getAttribute("type"));
        assertNotNull(lexer.getAttribute("checked"));
        assertEquals("a&b", lexer.getAttribute("name"));
        assertNull(lexer.getAttribute("value"));
        assertEquals(4, lexer.nextToken());
        // &lt;, &#65;, &#x42; and &nbsp; become <, A, B and U+00A0, and the newline folds into a
        // space.
        assertEquals("x <AB\u00A0 y", lexer.getText());
        assertEquals(3, lexer.nextToken());
        assertEquals("p", lexer.getTagName());
        assertEquals(1, lexer.nextToken());
    }
}
