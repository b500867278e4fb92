package com.selverel.libs.io;

import android.content.res.AssetManager;
import android.util.Log;

import com.selverel.utils.AppContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlistParser {
	static final String TAG = PlistParser.class.getSimpleName();
	
	static public InputStream openStream(String filePath, AssetManager assetManager) throws IOException {

		InputStream is;
		if(filePath.startsWith("asset://")) {
			filePath = filePath.substring("asset://".length());
			is = assetManager.open(filePath);
		}
		else{			
			if(filePath.startsWith("file://")) filePath = filePath.substring("file://".length());
			is = new FileInputStream(filePath);
		}
		
		return is;
	}
	/**
	 * Returns the first child of the <plist> element, which is the top-level dict or array. It
	 * returns null when configuration, parsing or reading fails, because those exceptions are
	 * swallowed.
	 */
	public static Node parseDocument(InputStream is) {

		Document doc=null;
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	    	factory.setIgnoringComments(true);
	    	factory.setIgnoringElementContentWhitespace(true);
	        DocumentBuilder builder;

	        builder = factory.newDocumentBuilder();

	        doc = builder.parse(is);

	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch(IOException e) {
	    }
	    
	    if(doc!=null){
	    	// This must run before item(0) and before nodeToObject. Otherwise indentation text
	    	// nodes would be picked as the first child, and dict keys and values would no longer
	    	// alternate by index.
	    	PlistParser.removeWhitespaceNodes(doc);
	    	return doc.getElementsByTagName("plist").item(0).getChildNodes().item(0);
	    }
	    
	    return null;
	}
	
	/**
	 * Returns null if the file cannot be opened or parsed.
	 */
	public static Node readNode(String plistPath, AssetManager assetManager){
		Node node=null;
		try {

			InputStream is = PlistParser.openStream(plistPath, assetManager);
			node = PlistParser.parseDocument(is);			
			IOUtils.closeQuietly(is);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return node;
	}
	

	//TO DO:
	//pretty sure that this is broken - the plist needs to be checked, whether the start node
	//indicates it is a hash map or an array. The current functionality apears to only handle arrays.
	public static ArrayList<Object> parsePlistArray(String plistPath)
	{
		// Same opening rules as openStream, but assets come from AppContext. The result is built
		// by nodeToList, or null on failure.
		Node node=null;
		ArrayList<Object> data=null;

		InputStream is=null;
		try {

			if(plistPath.startsWith("asset://")) {
				String assetPath = plistPath.substring("asset://".length());
				is = AppContext.getAssets().open(assetPath);
			}
			else{			
				if(plistPath.startsWith("file://")) plistPath = plistPath.substring("file://".length());
				is = new FileInputStream(plistPath);
			}

			node = PlistParser.parseDocument(is);			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs even when opening threw, in which case is is still null.
			IOUtils.closeQuietly(is);
		}
		
		if(node==null)
			Log.e(TAG, "Failed to parse: "+plistPath);
		else{
			data = nodeToList(node);
			Log.d(TAG, "Successfully parsed plist. Contains "+data.size()+" data.");
		}
		return data;
	}

	public static Object parsePlist(String plistPath)
	{
		// Returns the nodeToObject result, or null when the file cannot be opened or parsed.
		Node node=null;
		Object data=null;

		InputStream is=null;
		try {

			if(plistPath.startsWith("asset://")) {
				String assetPath = plistPath.substring("asset://".length());
				is = AppContext.getAssets().open(assetPath);
			}
			else{			
				if(plistPath.startsWith("file://")) plistPath = plistPath.substring("file://".length());
				is = new FileInputStream(plistPath);
			}

			node = PlistParser.parseDocument(is);			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		if(node==null)
			Log.e(TAG, "Failed to parse: "+plistPath);
		else{
			data = nodeToObject(node);
			Log.d(TAG, "Successfully parsed plist. Contains "+data+" data.");
		}
		return data;
	}

	/**
	 * An iterative depth-first walk using the list as a stack. A node's children are copied into
	 * the list before any of them is removed, so removing a sibling does not disturb the walk.
	 * Returns the number of nodes removed.
	 */
	public static int removeWhitespaceNodes(Node root) {
		ArrayList<Node> nodesToFlatten = new ArrayList<Node>();
		nodesToFlatten.add(root);
		Node node;
	
		int numberRemovedNodes = 0;
		while (nodesToFlatten.size() > 0) {
	
			node = nodesToFlatten.remove(nodesToFlatten.size() - 1);
	
			NodeList children = node.getChildNodes();
			if (children != null) {
				int numberChildren = children.getLength();
	
				// Put the children into the nodesToFlatten
				for (int childIndex = 0; childIndex < numberChildren; childIndex++)
					nodesToFlatten.add(children.item(childIndex));
	
			}
	
			// Eliminate all text nodes that are all whitespace
			if (node.getNodeName().equalsIgnoreCase("#text")) {
	
				// Get the value of the text node. If it is only whitespace, then
				// eliminate the node.
				String val = node.getNodeValue();
				if (val == null)
					val = "";
	
				// A null value counts as whitespace.
				if (val.trim().length() == 0) {
	
					// Get rid of the whitespace text node
					node.getParentNode().removeChild(node);
					numberRemovedNodes++;
				}
			}
	
		}
		return numberRemovedNodes;
	}

	/**
	 * Walks the tree like removeWhitespaceNodes and also strips whitespace text. Into one flat
	 * list it appends a string child's text, or a new empty list for any other child.
	 */
	private static ArrayList<Object> collectStrings(Node root) {
		ArrayList<Node> nodesToFlatten = new ArrayList<Node>();
		nodesToFlatten.add(root);
		ArrayList<Object> structured = new ArrayList<Object>();
		Node node;
	
		int numberRemovedNodes = 0;
		while (nodesToFlatten.size() > 0) {
	
			node = nodesToFlatten.remove(nodesToFlatten.size() - 1);
	
			NodeList children = node.getChildNodes();
			if (children != null) {
				int numberChildren = children.getLength();
	
				// Put the children into the nodesToFlatten
				for (int childIndex = 0; childIndex < numberChildren; childIndex++)
				{					
					Node childNode = children.item(childIndex);					
					//check if it is a leaf:
					if(childNode.getNodeName().equalsIgnoreCase("string"))
					{						
						structured.add(childNode.getFirstChild().getNodeValue());//store string - small optimization																								
					}
					else//not a leaf, add a list
					{						
						structured.add(new ArrayList<Object>());				
						nodesToFlatten.add(children.item(childIndex));
					}
				}
			}
	
			// Eliminate all text nodes that are all whitespace
			if (node.getNodeName().equalsIgnoreCase("#text")) {
	
				// Get the value of the text node. If it is only whitespace, then
				// eliminate the node.
				String val = node.getNodeValue();
				if (val == null)
					val = "";
	
				if (val.trim().length() == 0) {
	
					// Get rid of the whitespace text node
					node.getParentNode().removeChild(node);
					numberRemovedNodes++;
				}
			}
	
		}
		return structured;
	}
	
	//helper function for converting a plist into one of the basic data types used directly by json:
	public static Object nodeToObject(Node node)
	{
		// Maps array to ArrayList, dict to HashMap, string to String, true and false to Boolean,
		// real to Double and integer to Integer, or Long outside the int range. Other tags, and an empty string, real or integer,
		// give null, which the enclosing array or dict leaves out.
		Object obj=null;
		
		String name;
		name = node.getNodeName();
		if(name.equals("array")){//recurse:
			NodeList children = node.getChildNodes();
			ArrayList<Object> list = new ArrayList<Object>();			

			for(int child=0;child<children.getLength();child++){				
				Object value = nodeToObject(children.item(child));
				if(value!=null)//ignore null values
					list.add(value);				
			}
			
			obj=list;
		}
		else if(name.equals("dict")){//recurse:
			NodeList children = node.getChildNodes();

			HashMap<String,Object> data = new HashMap<String, Object>();
			
			// children alternate between a key node and its value node
			for (int child = 0; child < children.getLength(); child+=2) {
				// Pairing by index relies on whitespace nodes having been removed. If a key
				// appears twice, HashMap keeps the later value.
				Node keyNode = children.item(child);
				Node valueNode = children.item(child+1);
				String keyName = keyNode.getNodeName();

				// Check the key is really a key to prevent bad plist files from
				// causing error
				if (!keyName.equals("key")) 
					throw new RuntimeException("expected key instead got "+keyName);
				
				String key = keyNode.getFirstChild().getNodeValue();//key must be string

				Object value = nodeToObject(valueNode);
				if(value!=null)//ignore null values
					data.put(key, value);
			}
			obj = data;
		}
		else if(name.equals("string"))
		{					
			Node firstChild = node.getFirstChild();
			if(firstChild == null){
				obj=null;
			}else{
				obj=firstChild.getNodeValue();
			}		    	
		}else if(name.equals("true")){
		    obj=new Boolean(true);
		}else if(name.equals("false")){
		    obj=new Boolean(false);
		}else if(name.equals("real")){
			Node firstChild = node.getFirstChild();
			if(firstChild == null){				
				obj=null;//shouldn't happen?
			}else{
				obj=Double.parseDouble(firstChild.getNodeValue());	
			}
		}
		else if (name.equalsIgnoreCase("integer")) {
		    Node firstChild = node.getFirstChild();
		    if(firstChild == null){
		    	obj=null;
		    }else{
		    	// Text outside the int range, such as "3000000000", is kept as a Long.
		    	long value = Long.parseLong(firstChild.getNodeValue());
		    	if(value == (int) value)
		    		obj=Integer.valueOf((int) value);
		    	else
		    		obj=Long.valueOf(value);
		    }
		}
		return obj;
	}
	
	/**
	 * Flattens without treating dict specially: keys and values go into one list in order. For
	 * example, <dict><key>a</key><integer>1</integer></dict> gives ["a", 1]. Nested containers
	 * become nested lists. An empty string gives "", and an empty integer or real gives the
	 * Integer -1.
	 */
	public static ArrayList<Object> nodeToList(Node node){
		ArrayList<Object> list = new ArrayList<Object>();

		NodeList children = node.getChildNodes();
		if(children!=null){
			int numberChildren = children.getLength();
			for(int i=0;i<numberChildren;i++){
				Node child = children.item(i);
				String name = child.getNodeName();
				
				if (name.equalsIgnoreCase("string") || name.equalsIgnoreCase("key"))
				{
					Node firstChild = child.getFirstChild();
					if(firstChild == null){
						list.add("");
					}else{
						list.add(firstChild.getNodeValue());
					}		    	
				}else if(name.equalsIgnoreCase("integer")){
					Node firstChild = child.getFirstChild();
					if(firstChild == null){
						list.add(-1);
					}else{
						long value = Long.parseLong(firstChild.getNodeValue());
						if(value == (int) value)
							list.add((int) value);
						else
							list.add(value);
					}
				}else if(name.equalsIgnoreCase("true")){
					list.add(new Boolean(true));
				}else if(name.equalsIgnoreCase("false")){
					list.add(new Boolean(false));
				}else if(name.equalsIgnoreCase("real")){
					Node firstChild = child.getFirstChild();
					if(firstChild == null){
						list.add(-1);
					}else{
						list.add(Double.parseDouble(firstChild.getNodeValue()));									
					}
				}
				else{//recurse:
					list.add(nodeToList(child));
				}
			}
		}
		
		return list;
	}
}
