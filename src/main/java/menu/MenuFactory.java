/*
 * Reads a menu XML stream into category items and flattens them into one list of named menu
 * entries. parseCategories runs parseXml, which replaces the static categories list on each call
 * and fills it as category end tags are met. loadMenus then walks those categories and appends
 * each one's flattened items. Parse failures are logged, not thrown, so callers get whatever
 * categories were completed, or an empty list. All calls share the static field, so each parse
 * replaces the list held there.
 */
package menu;

import app.dialog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.model.MenuItem2;

public abstract class MenuFactory {

    /**
     * Holds the last parse result; parseXml sets it to a new list as its first step, so
     * parseCategories never returns null.
     */
    private static ArrayList categories;

    public static List loadMenus(InputStream menuInputStream) {
        List menus = new ArrayList();

        ArrayList categories = parseCategories(menuInputStream);
        
        Object category;

        // The update clause adds the flattened items of the category assigned in the body, so each
        // category is flattened once, in parse order.
        for (Iterator iter = categories.iterator(); iter.hasNext(); menus.addAll(flattenMenus((MenuItem2) category))) {
            category = iter.next();
        }

        return menus;
    }

    /**
     * Returns the static list itself rather than a copy; with a null stream it is empty.
     */
    public static ArrayList parseCategories(InputStream menuInputStream) {
    	
    	
        try {	
        	parseXml(menuInputStream);
        }
        catch (XmlPullParserException e) {
        	Logger.logException(e);
        } 
        catch (IOException e) {
        	Logger.logException(e);
        } catch (Exception e) {
        	Logger.logException(e);
		}

        return categories;
    }

    // Collects the item if it has a name, then the items of each child, sorted by title.
    private static List flattenMenus(MenuItem2 item) {
        List result = new ArrayList();

        if (item.getName() != null) {
            result.add(item);
        }
        if (item.hasChildren()) {
            Iterator iterator = item.getChildren().iterator();

            while (iterator.hasNext()) {
                MenuItem2 subItem = (MenuItem2) iterator.next();
                List subMenus = flattenMenus(subItem);

                // Sorting is done per child: a child's own entry and its descendants are sorted
                // together, while children keep document order among themselves. A child titled
                // "Tea" with a descendant "Apple" yields [Apple, Tea], so a child can follow its
                // own descendants.
                Collections.sort(subMenus, new MenuComparator());
                result.addAll(subMenus);
            }
        }

        return result;
    }

    // Each category and menu tag is expected to be followed by its text elements in a fixed order.
    private static void parseXml(InputStream menuInputStream) throws XmlPullParserException, IOException
    {
        // The reset comes before the null check, so a null stream yields an empty list, not the
        // previous result.
        categories = new ArrayList();
        String tag =  "MenuFactory";
        
        if( menuInputStream == null ) {
        	return;
        }
        
        try 
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(menuInputStream, null);

            int eventType = xpp.getEventType();

            MenuItem2 category = null;
            MenuItem2 menu = null;
            ArrayList children = null;

            while(eventType != XmlPullParser.END_DOCUMENT) 
            {
                switch (eventType) 
                {
                    case XmlPullParser.START_TAG:
                    {
                    	String tagName = xpp.getName();
                    	
                    	if ("category".equals(tagName)) 
                    	{                        	
                    		// Each nextTag moves to the next start tag, skipping whitespace, and
                    		// nextText reads that element's text, leaving the parser on its end
                    		// tag. Element names are not checked, so order alone decides which
                    		// value is the title, mid and is_board. If nextTag meets text or
                    		// another event it throws, and the outer catch logs it.
                    		xpp.nextTag();
                    		String title = xpp.nextText();
                    		
                    		xpp.nextTag();
                    		String mid = xpp.nextText();
                    		
                    		xpp.nextTag();
                    		String is_board = xpp.nextText();
                    		
                    		// Unlike a menu, the category gets no setName call here, so whether
                    		// flattenMenus includes it rests on what the constructor sets.
                    		category = new MenuItem2(title);
                            category.setMid(mid);
                            category.setIsBoard(is_board);
                            children = new ArrayList();
                        }
                        
                        if ("menu".equals(tagName)) 
                        {                      
                        	xpp.nextTag();
                    		String title = xpp.nextText();
                    		
                    		xpp.nextTag();
                    		String mid = xpp.nextText();
                    		
                    		xpp.nextTag();
                    		String is_board = xpp.nextText();
                    		
                    		xpp.nextTag();
                    		String sData = xpp.nextText();
                    		
                            menu = new MenuItem2(title);
                          
                            menu.setName(title);
                            menu.setMid(mid);
                            menu.setIsBoard(is_board);   
                            menu.setData(sData);
                        }
                        
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xpp.getName();
                        
                        // A category is stored only at its end tag, with the children gathered
                        // since its start tag; a category still open when parsing stops is
                        // dropped.
                        if ("category".equals(tagName)) 
                        {
                            categories.add(category);
                            // A menu closed outside any category leaves children null, so the
                            // children.add below would throw; the outer catch logs it and parsing stops.
                            category.setChildren(children);
                        }
                        
                        if ("menu".equals(tagName)) {
                                // children is replaced only when the next category starts, so a
                                // menu placed between two categories goes into the earlier
                                // category's list.
                                children.add(menu);
                        }
                        
                        break;
                    }
                    
                    default:
                    {
                    	break;
                    }
                }
                
                try {
                	// A parser error is logged and ends the parse, keeping the categories completed
                	// before it.
                	eventType = xpp.next();
				} catch (XmlPullParserException e) {
					Logger.logErrorWithTag( tag, e.toString() );
					break;
				}
                
            }
        }
        catch( Exception e ) {
        	// Exceptions from parser setup and from the nextTag and nextText reads end up here,
        	// which also ends parsing.
        	Logger.logErrorWithTag( tag, e.toString() );
        }
    }


    
    /**
     * Orders items by String.compareTo on titles, which compares char values, so uppercase sorts
     * before lowercase; a null title on the left side throws NullPointerException.
     */
    public static class MenuComparator implements Comparator {

        public MenuComparator() {
        }

        public int compareTitles(MenuItem2 left, MenuItem2 right) {
            return left.getTitle().compareTo(right.getTitle());
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareTitles((MenuItem2) left, (MenuItem2) right);
        }
    }
}
