/*
 * Holds one license read from a JSON envelope and exposes its decrypted contents as a read-only
 * tree of maps and lists. init peeks at the first characters to tell whether the input is JSON,
 * then parses the envelope with Gson. It checks the RSA signature of the license field with the
 * given public key and, if that passes, AES-decrypts the field and parses the result into map. The
 * singleton's fields are shared state read by the getValue and getValueEQ families, which navigate
 * map by key, list index or field match and return null when a level is missing.
 */
package com.fensalor.util.kbc;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Lic {
    /**
     * 单例模式
     *
     */
    private Lic() {
    }

    private static Lic inst = new Lic();

    public static Lic getInst() {
        return inst;
    }

    /**
     * Charset used by the file-based init when fcset is null.
     */
    private static String fileCharset = "GBK";

    /**
     * Becomes true once the input starts with '{' and stays true even if verification then fails.
     */
    private boolean isKBC = false;

    private boolean isOK = false;

    /**
     * Last path given to the file-based init. A repeat call with the same path returns the earlier
     * isOK without rereading. The reader-based init never updates it.
     */
    private String path = null;

    private Map<String, Object> map = null;
    
    private String pid = null;
 
    private String sk = null;
    

    /**
     * A null _path throws before the try block. In both key strings, each "{}" is replaced by "//"
     * before use.
     */
    public boolean init(String _path, String pk, String fcset, String skc) {

        if (_path.equals(path))
        {
            return isOK;
        }
        path = _path;

        File file = new File(path);

        BufferedReader fr = null;
        try {
            
            fr = new BufferedReader(new InputStreamReader(new FileInputStream(file), (fcset == null ? fileCharset : fcset)));
            //判断是否是kbc类型
            fr.mark(10);
            char[] cbuf = new char[5];
            fr.read(cbuf);
            String line = new String(cbuf);
            // A non-JSON file returns false but leaves isOK and map from any earlier load. path is
            // already set, so the same path later returns that old isOK.
            if (!line.trim().startsWith("{"))
            {
                isKBC = false;
                return isKBC;
            }
            fr.reset();

            isKBC = true;

            Gson gson = new Gson();
            // Envelope values are read as String, so a non-string productId or secretKey fails the
            // cast and lands in the catch.
            Map<String, String> datamap = gson.fromJson(fr, Map.class);

            String content = datamap.get("license");
            String sign = datamap.get("sign");
            pid = datamap.get("productId");
            sk = datamap.get("secretKey");
            pk = pk.replace("{}","//");
            // A failed signature skips decryption and falls through to isOK = false.
            boolean isok = RSAUtil.verify(content, pk, sign);
            if (isok) {
                skc = skc.replace("{}","//");
                String licstr = AESUtils.decrypt(skc, content);

                // The decrypted text must be a JSON object. It is wrapped read-only so callers
                // cannot alter the license data.
                map = unmodifiableObj(gson.fromJson(licstr, Map.class));

                isOK = true;
                return true;
            }
        } catch (Exception e) {
            // Any parse, verify or decrypt failure clears isOK but leaves map as it was.
            isOK = false;
            return false;
        } finally
        {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
        isOK = false;
        return false;
    }
    
    /**
     * Same steps as the file-based init, but it reads the caller's reader, does not close it and
     * ignores the path cache. Here reset comes before the check, so a non-JSON reader is rewound
     * to its start.
     */
    public boolean init(BufferedReader fr, String pk, String skc) {
    	
      try {
            //判断是否是kbc类型
            fr.mark(10);
            char[] cbuf = new char[5];
            fr.read(cbuf);
            String line = new String(cbuf);
            fr.reset();
            if (!line.trim().startsWith("{"))
            {
                isKBC = false;
                return isKBC;
            }

            isKBC = true;

            Gson gson = new Gson();
            Map<String, String> datamap = gson.fromJson(fr, Map.class);

            String content = datamap.get("license");
            String sign = datamap.get("sign");
            pid = datamap.get("productId");
            sk = datamap.get("secretKey");
            pk = pk.replace("{}","//");
            boolean isok = RSAUtil.verify(content, pk, sign);
            if (isok) {
                skc = skc.replace("{}","//");
                String licstr = AESUtils.decrypt(skc, content);

                map = unmodifiableObj(gson.fromJson(licstr, Map.class));

                isOK = true;
                return true;
            }
        } catch (Exception e) {
            isOK = false;
            return false;
        }
        isOK = false;
        return false;
    }

    public boolean isKBC() {
        return isKBC;
    }

    public boolean isOK() {
        return isOK;
    }
    
    public String getPId() 
    {
        return pid;
    }
    
    public String getSK() 
    {
        return sk;
    }

    /**
     * Returns null until a load succeeds.
     */
    public Object getValue(String key) {
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    /**
     * The value at key must be a map; anything else throws ClassCastException. The other overloads
     * cast their levels the same way.
     */
    public Object getValue(String key, String subKey) {
        Map<String, Object> map1 = (Map<String, Object>) getValue(key);
        return map1 == null ? null : map1.get(subKey);
    }

    /**
     * index must be non-negative. A negative index passes the size check and list1.get throws.
     */
    public Object getValue(String key, int index, String subKey) {
        List<Map<String, Object>> list1 = (List<Map<String, Object>>) getValue(
                key);
        int len = list1 == null ? 0 : list1.size();
        if (len > index) {
            Map<String, Object> map2 = list1.get(index);
            return map2 == null ? null : map2.get(subKey);
        }

        return null;
    }

    public Object getValue(String key, int index, String subKey, String subKey2) {
        Map<String, Object> map3 = (Map<String, Object>) getValue(key, index,
                subKey);
        return map3 == null ? null : map3.get(subKey2);
    }

    public Object getValue(String key, String subKey, String subKey2) {
        Map<String, Object> map2 = (Map<String, Object>) getValue(key, subKey);
        return map2 == null ? null : map2.get(subKey2);
    }
    
    public Object getValue(String key, String subKey, int index,String subKey2) {
        List<Map<String, Object>> list2 = (List<Map<String, Object>>) getValue(key, subKey);
        int len = list2 == null ? 0 : list2.size();
        if (len > index) {
            Map<String, Object> map2 = list2.get(index);
            return map2 == null ? null : map2.get(subKey2);
        }

        return null;
    }

    public Object getValue(String key, String subKey, int index, String subKey2,String subKey3) {
        Map<String, Object> map2 = (Map<String, Object>) getValue(key, subKey,index,subKey2);
        return map2 == null ? null : map2.get(subKey3);
    }
    
    
    /**
     * Returns the getName field of the first element in the list at key whose eqName field equals
     * eqValue.
     */
    public Object getValueEQ(String key, String eqName, String eqValue, String getName) {
        List<Map<String, Object>> list1 = (List<Map<String, Object>>) getValue(key);
        return getValueEQ(list1, eqName, eqValue, getName);
    }
    
    /**
     * Returns the getName field of the element at pos in the list at key. A null element there
     * throws.
     */
    public Object getValueEQ(String key, int pos, String getName) {
        List<Map<String, Object>> list1 = (List<Map<String, Object>>) getValue(key);
        int size = list1 == null ? 0 : list1.size();
        if (size > pos) {
            return list1.get(pos).get(getName);
        }
        return null;
    }

    
    /**
     * Two-level match: the first match's getMidName field must itself be a list of maps, searched
     * the same way with eqName1 and eqValue1.
     */
    public Object getValueEQ(String key, String eqName, String eqValue, String getMidName, String eqName1, String eqValue1, String getName) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) getValueEQ(key, eqName, eqValue, getMidName);
        return getValueEQ(list, eqName1, eqValue1, getName);
    }
    
    
    /**
     * Index-based counterpart of the two-level match: element pos of the list at key, then element
     * pos1 of its getMidName list.
     */
    public Object getValueEQ(String key, int pos, String getMidName, int pos1, String getName) {
        List<Map<String, Object>> list1 = (List<Map<String, Object>>) getValue(key);
        int size = list1 == null ? 0 : list1.size();
        if (size > pos) {
            List<Map<String, Object>> list2 = (List<Map<String, Object>>) list1.get(pos).get(getMidName);
            int size1 = list2 == null ? 0 : list2.size();
            if (size1 > pos1) {
                return list2.get(pos1).get(getName);
            }
        }
        return null;
    }

    /**
     * Every element scanned before a match needs a string under eqName. A missing field makes
     * value.equals throw NullPointerException, and a non-string throws ClassCastException.
     */
    private Object getValueEQ(List<Map<String, Object>> list, String eqName, String eqValue, String getName) {
        if (list == null) {
            return null;
        }
        Iterator<Map<String, Object>> it = list.iterator();
        while (it.hasNext()) {
            Map<String, Object> map = it.next();
            String value = (String) map.get(eqName);
            if (value.equals(eqValue))
            {
                return map.get(getName);
            }
           
        }
        return null;
    }
   
    
    /**
     * Copies into a new list, converting nested lists and maps recursively, then wraps the copy
     * read-only. A null list yields an empty one.
     */
    private List unmodifiableObj(List obj)
    {
    	int size = obj!=null?obj.size():0;
    	List result = new ArrayList();
    	for(int i=0;i<size;i++)
    	{
    		Object value = obj.get(i);
    		if(value instanceof List)
    			value = unmodifiableObj((List)value);
    		else if(value instanceof Map)
    			value = unmodifiableObj((Map)value);
    		
    		result.add(i, value);
    	}
    	
    	return Collections.unmodifiableList(result);
    }
    
    /**
     * Replaces nested values in place while iterating keySet. Putting a new value for an existing
     * key is not a structural change, so iteration continues. The outer map is wrapped rather than
     * copied, and a null map throws.
     */
    private Map unmodifiableObj(Map obj)
    {
    	Set keys = obj.keySet();
    	for(Object key:keys)
    	{
    		Object value = obj.get(key);
    		if(value instanceof List)
    		{
    			value = unmodifiableObj((List)value);
    			obj.put(key, value);
    		}
    		else if(value instanceof Map)
    		{
    			value = unmodifiableObj((Map)value);
    			obj.put(key, value);
    		}
    	}
    	
    	return Collections.unmodifiableMap(obj);
    }
}
