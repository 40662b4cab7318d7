/*
 * Downloads a JSON text or takes one directly, and turns its "trends" object into term lists. Each
 * key of that object holds an array of entries with a "name". Keys are visited in descending
 * string order, and entries within a key keep array order. A shared map makes each repeat of a
 * name reuse the first Term and raise its frequency. termList therefore holds every occurrence,
 * while uniqueTermList holds each name once, in first-seen order. Both lists are rebuilt on every
 * parse.
 */
package maze;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterParser
{
    public ArrayList<Term> termList, uniqueTermList;
    
    public TwitterParser() {}
    
    public void parse(URL url) throws Exception
    {
        String jsonString = read(url);
        parse(jsonString);
    }
    
    public void parse(String jsonString) throws Exception
    {
        JSONObject root = new JSONObject(jsonString); 
        JSONObject trends = root.getJSONObject("trends");
        
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(JSONObject.getNames(trends)));
        
        // Descending string order: with keys "2" and "10", "2" comes first.
        Collections.sort(names, Collections.reverseOrder());
        
        HashMap<String, Term> lookup = new HashMap<String, Term>();
        
        termList = new ArrayList<Term>();
        uniqueTermList = new ArrayList<Term>();
                
        for (String time : names) 
        {
            JSONArray arr = trends.getJSONArray(time);
            int numTrends = arr.length();
            
            for (int i = 0; i < numTrends ; ++i) 
            {
                String name = arr.getJSONObject(i).getString("name");
                
                Term t = lookup.get(name);
                
                if (t != null)
                {
                    t.frequency++;
                }
                else
                {
                    t = new Term(name);
                    lookup.put(name, t);
                    uniqueTermList.add(t);
                }
                
                // Repeats add the same object, so every entry for a name shows its final total.
                termList.add(t);
            }
        }
    }
    
    public static String read(URL url) throws Exception
    {
        URLConnection connection = url.openConnection();
        // Turns off cached responses so each call fetches the body again.
        connection.setUseCaches(false);
        
        InputStream in = connection.getInputStream();
        int numRead;
        final int BUF_SIZE = 1024;
        byte[] buffer = new byte[BUF_SIZE];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    
        // read returns -1 only at end of stream; each chunk holds at most 1024 bytes. The body is
        // decoded whole, as JSON's UTF-8, so a character split between chunks stays whole.
        try
        {
            while (-1 != (numRead = in.read(buffer))) 
            {
                bytes.write(buffer, 0, numRead);
            }
        }
        finally
        {
            in.close();
        }
    
        return bytes.toString("UTF-8");
    }
}
