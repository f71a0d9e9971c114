/*
 * Holds a message whose content is JSON describing a grid of menu items. The constructor parses
 * the item list, title and layout values, replaces the content with the title, and works out the
 * row count from the item and column counts. If parsing fails, the defaults stay in place and the
 * getters still answer. Removing the menu makes the height getters and getItemCount report zero.
 */
package smile.cti.client;

import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

public class MenuInfo extends MessageInfo{
    
    static final long serialVersionUID = 7465663742342543894L;

    private List<Map> menu;
    private String title;
    private int rows = 1;
    private int columns = 3;
    private int rowHeight = 60;
    private int fontSize = 10; 
    private int imageSize = 20;
        
    protected MenuInfo(){     
    }
    
    protected MenuInfo(String id, String senderid, String content, int type, int status, long time){
        super(id, senderid, content, type, status, time);
        // The raw content stays as the title if the JSON parse fails.
        title = content;
        try{
            Map map = new JSONObject(getContent()).getMap();
            menu = (List<Map>)map.get("menu");
            title = map.get("title")!=null ? (String)map.get("title") : "";
            setContent(title, type);
            Integer value = (Integer)map.get("font_size");
            if(value!=null) fontSize = value;
            value = (Integer)map.get("row_height");
            if(value!=null) rowHeight = value;            
            value = (Integer)map.get("columns");
            if(value!=null) columns = value;
            // Columns are capped at the item count, and rows are the ceiling of items/columns.
            // E.g. 7 items with 3 columns give 3 rows; 2 items give 2 columns and 1 row.
            columns = Math.min(menu.size(), columns); //Cannot be more than number of items
            rows = (int)Math.ceil((double)menu.size()/columns);
            value = (Integer)map.get("image_size");
            if(value!=null) imageSize = value;
        }
        catch(Exception e){
        }
    }
    
    public String getTitle(){
        return title;
    }
    
    public int getColumns(){
        return columns;
    }
    
    public int getRows(){
        return rows;
    }
    
    public int getRowHeight(){
        return menu!=null ? rowHeight : 0;
    }
    
    public int getHeight(){
        // The height is rows times row height, e.g. 3 × 60 = 180, and 0 once the menu is absent or
        // removed.
        return menu!=null ? rows*rowHeight : 0;
    }
    
    public int getFontSize(){
        return fontSize;
    }
    
    public int getImageSize(){
        return imageSize;
    }
    
    public List<Map> getMenu(){
        return menu;
    }
    
    public void removeMenu(){
        menu = null;
    }
    
    public int getItemCount(){
        return menu!=null ? menu.size() : 0;
    }
    
    public Map getItem(int index){
        return menu.get(index);
    }
}
