/*
 * Feeds MenuFactory.loadMenus XML board lists built from two categories and reads back the titles
 * of the MenuItem2 objects it returns. The tests fix the order of the output, what survives a
 * malformed document, and the result for a null stream.
 */
package menu;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.MenuItem2;

@RunWith(RobolectricTestRunner.class)
public class MenuFactoryTest {
    private static final String CAT1 = "<category><title>Community</title><mid>c1</mid><is_board>0</is_board>"
            + "<menu><title>Zeta</title><mid>zeta</mid><is_board>1</is_board><sData></sData></menu>"
            + "<menu><title>Alpha</title><mid>alpha</mid><is_board>0</is_board><sData>/new/event.php</sData></menu></category>";
    private static final String CAT2 = "<category><title>Market</title><mid>c2</mid><is_board>0</is_board>"
            + "<menu><title>Beta</title><mid>beta</mid><is_board>1</is_board><sData></sData></menu></category>";

    /** Titles of the menus loaded from a board list starting with the given body. */
    private static List<String> load(String body) {
        List<String> titles = new ArrayList<>();
        // Each body is wrapped in an XML declaration and an opening menus tag. The caller supplies
        // the closing tag, or leaves it out to cut the document short.
        for (Object item : MenuFactory.loadMenus(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n<menus>" + body).getBytes()))) {
            titles.add(((MenuItem2) item).getTitle());
        }
        return titles;
    }

    @Test
    public void loadMenusFlattensMenusInDocumentOrder() {
        // Titles come out in document order across categories, not sorted, so Zeta comes before
        // Alpha.
        assertEquals(List.of("Zeta", "Alpha", "Beta"), load(CAT1 + "\n" + CAT2 + "</menus>"));
    }

    @Test
    public void malformedXmlKeepsTheCategoriesCompletedBeforeTheError() {
        List<String> first = List.of("Zeta", "Alpha");
        // A category without is_board, a document ending inside a category or inside a start tag.
        assertEquals(first, load(CAT1 + "<category><title>Broken</title><mid>c3</mid></category>" + CAT2 + "</menus>"));
        assertEquals(first, load(CAT1 + "<category><title>Cut</title><mid>c4</mid>"));
        assertEquals(first, load(CAT1 + "<category"));
    }

    @Test
    public void nullStreamGivesAnEmptyListNotThePreviousResult() {
        assertEquals(2, load(CAT1 + "</menus>").size());
        // A null stream returns an empty list, even right after a load that found two menus.
        assertTrue(MenuFactory.loadMenus(null).isEmpty());
    }
}
