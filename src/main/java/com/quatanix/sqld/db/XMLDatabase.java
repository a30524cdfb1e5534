package com.quatanix.sqld.db;

import com.quatanix.util.ReadWriteLock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This Table Manager is provided as an example you can use to create
 * other table managers.<p>
 *
 * It uses an xml file.
 *
 * @see SimpleDatabase
 */
public class XMLDatabase extends SimpleDatabase {

    /**
     * the database name.
     */
    private String _name;

    /**
     * the data dir.
     */
    private String _dataDirectory;

    /**
     * the list of tables.
     */
    private Hashtable _tables = new Hashtable();

    /**
     * is true if the database has changed.
     */
    private boolean _mod = false;

    /**
     * an object we lock on to update
     * the modified status.
     */
    private Object _modLock = new Object();

    /**
     * The master table.
     */
    private MasterTable _masterTable;

    /**
     * the xml parser.
     */
    private DocumentBuilder _db;

    /**
     * the xml table class.
     */
    class XMLTable implements Table {

        /**
         * the read/write lock for multiple threaded safty.
         */
        private ReadWriteLock _rwLock = new ReadWriteLock();

        /**
         * the table columns.
         */
        private String[][] _cols;

        /**
         * the table name.
         */
        private String _name;

        /**
         * the table file name.
         */
        private String _fileName;

        /**
         * the xml data.
         */
        private Document _doc;

        /**
         * an object we lock on to update
         * the modified status.
         */
        private Object _modLock = new Object();

        /**
         * is true if the table has changed.
         */
        private boolean _mod = false;

        /**
         * @return the modification status.
         */
        public boolean modified() {
            synchronized(_modLock) {
                return _mod;
            }
        }

        /**
         * @param name the table name.
         * @param fileName the file name.
         * @param cols the list of columns.
         * @throws DBException if the file cannot be created.
         */
        public XMLTable(String name,String fileName,String[][] cols) throws DBException {
            File f = new File(fileName);
            if(!f.exists()) {
                //
                // If the file does not exist we need to make it.

                try {
                    FileOutputStream fout = new FileOutputStream(fileName);
                    BufferedOutputStream bout = new BufferedOutputStream(fout);
                    PrintStream out = new PrintStream(bout);

                    out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    // A new file is a valid empty table, so the parse that follows returns a
                    // document with just the table element.
                    out.println("<!DOCTYPE table SYSTEM \"table.dtd\">");
                    out.println("<table/>");
                    out.flush(); fout.close();
                } catch(Throwable th) {
                    throw new DBException(th.getMessage());
                }
            }

            _doc = null;
            try {
                // XMLTable is an inner class and parses with the enclosing database's _db. A table
                // can only be built after the XMLDatabase constructor has set _db and its error
                // handler, as it does before loading tables from data.dat.
                _doc = _db.parse(new File(fileName));
            } catch(SAXException se) {
                se.printStackTrace();
                throw new DBException(se.getMessage());
            } catch(IOException ioe) {
                ioe.printStackTrace();
                throw new DBException(ioe.getMessage());
            }

            _name = name;
            _fileName = fileName;
            // Each column row holds the name at [0], the SQL type at [1] and the not-null flag at
            // [2], as read by getType() and notNull(). Only the exact string "true" counts as not
            // null.
            _cols = cols;
        }

        /**
         * Class for creating api to xml file.
         */
        class XMLCurser implements UpdateCurser {

            /**
             * the number of records cursed.
             * if _recCount < 0 then we should recalculate this.
             */
            private int _recCount;

            /**
             * the table -> column index.
             */
            private Hashtable _tbl = new Hashtable();

            /**
             * the current record.
             */
            private Vector _valueVector;

            /**
             * the iterator to the rec nodes.
             */
            private NodeIterator _recIterator;

            /**
             * the current node.
             */
            private Node _currentNode;

            /**
             * the list of nodes to delete.
             */
            private Hashtable _rmTbl = null;

            /**
             * the constructor for XMLCurser.
             * @param recCount the XMLCurser record count.
             */
            XMLCurser(int recCount) {
                // The read lock taken below is given up only in close(). Every curser returned by
                // getNewCurser() must be closed, even after an exception.
                _recCount = recCount;

                //
                // Aquire the read lock on the table. The table
                // will be unlocked when this curser is closed.
                _rwLock.readLock();

                //
                // Build the column index.
                for (int i = 0;i < _cols.length;i++) {
                    // Keys are lower-cased and getValue() lower-cases its lookup, so column names
                    // match ignoring case. If two names differ only in case, the later index wins.
                    _tbl.put(_cols[i][0].toLowerCase(),new Integer(i));
                }

                //
                // Set the current position.
                reset();
            }

            /**
             * marks the current node for removal when the curser
             * is closed.
             * @return false if the current node is null else
             *         true.
             */
            public boolean remove() {
                if(_currentNode == null) {
                    return false;
                }

                if(_rmTbl == null) {
                    _rmTbl = new Hashtable();
                }

                //
                // Make sure that we don't have a node twice.
                _rmTbl.put(_currentNode,_currentNode);
                synchronized(_modLock) {
                    _mod = true;
                }
                return true;
            }

            /**
             * tests the column's not-null flag.
             * @param name  the name of the column we are testing.
             * @return true if the column's flag is "true", else false.
             */
            public boolean notNull(String name) {
                // Try to see if the requested column is in this table.
                int index = name.indexOf('.');
                if(index >= 0) {
                    //
                    // Get the table name.
                    String tableName = name.substring(0,index);
                    if(!_name.equalsIgnoreCase(tableName)) {
                        return false;
                    }

                    //
                    // Get the column name.
                    name = name.substring(index + 1);
                }

                //
                // Really simple for now. Just search the column
                // list.
                for (int i = 0;i < _cols.length;i++) {
                    if(_cols[i][0].equalsIgnoreCase(name)) {
                        // A column of another table, or an unknown column, is reported as
                        // nullable.
                        if(_cols[i][2].compareTo("true") == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                return false;
            }


            /**
             * gets the table's field name dom element.
             * sets text value for field name.
             * @param name the column name.
             * @param value the new value.
             * @return true if set successfull.
             */
            public boolean setValue(String name,String value) {
                if(_currentNode == null) {
                    return false;
                }

                int index = name.indexOf('.');
                if(index >= 0) {
                    //
                    // Get the table name.
                    String tableName = name.substring(0,index);
                    if(!_name.equalsIgnoreCase(tableName)) {
                        return false;
                    }

                    //
                    // Get the column name.
                    name = name.substring(index + 1);
                }

                boolean ret = false;
                synchronized(_doc) {
                    DocumentTraversal traversable = (DocumentTraversal) _doc;
                    NodeIterator fieldIterator = traversable.createNodeIterator(
                        _currentNode, NodeFilter.SHOW_ELEMENT, new FieldFilter(), true);
                    Node node;

                    while ((node = fieldIterator.nextNode()) != null) {
                        if (node.getNodeName() != null) {
                            if (node.getNodeName().equalsIgnoreCase(name)) {
                                //
                                // Set value. But first clean up the node.

                                Text v = _doc.createTextNode(value.toString());

                                //
                                // Collect every node below the field
                                // so it can be removed.

                                NodeIterator textIterator = traversable.createNodeIterator(
                                    node,NodeFilter.SHOW_ALL,null,true);
                                LinkedList nodeList = new LinkedList();

                                Node child;
                                while( (child = textIterator.nextNode()) != null ) {
                                    if (child.getNodeName() != null &&
                                        child.getNodeName().equalsIgnoreCase(name)) {
                                        continue;
                                    } else {
                                        //
                                        // Push the child.
                                        nodeList.add(child);
                                    }
                                }

                                // Detaching happens after the walk, so the iterator is not
                                // advanced over nodes that are already gone. A node whose parent
                                // was removed before it is removed from that detached parent.
                                Iterator it = nodeList.iterator();
                                while(it.hasNext()) {
                                    Node textNode = (Node)it.next();
                                    textNode.getParentNode().removeChild(textNode);
                                }

                                // The field is left holding one text node. Only the first field
                                // whose name matches, ignoring case, is changed, because of the
                                // break below. A null value throws before anything is removed.
                                node.appendChild(v);
                                ret = true;
                                break;
                            }
                        }
                    }
                }

                if (ret) {
                    synchronized(_modLock) {
                        _mod = true;
                    }
                }

                //
                // return success.
                return ret;
            }

            /**
             * the node filter for processing rec nodes.
             */
            class RecFilter implements NodeFilter {
                public short acceptNode(Node n) {
                    short ret = NodeFilter.FILTER_SKIP;
                    String nodeName = n.getNodeName();

                    if (nodeName != null) {
                        if(nodeName.compareTo("rec") == 0) {
                            ret = NodeFilter.FILTER_ACCEPT;
                        }
                    }

                    return ret;
                }
            }

            /**
             * resets the current curser position.
             * @return the success result.
             */
            public boolean reset() {
                // Sets no current record, so getValue() and size() need a later next() that
                // returns true. Marks in _rmTbl are kept across a reset.
                _valueVector = null;

                DocumentTraversal traversable = (DocumentTraversal) _doc;

                // The walk covers the whole document, so a rec element is accepted wherever it
                // sits. The name test for rec is case sensitive, unlike the column names.
                _recIterator = traversable.createNodeIterator(
                    _doc, NodeFilter.SHOW_ELEMENT, new RecFilter(), true);
                _currentNode = null;
                return true;
            }

            /**
             * maps a node type short to text name.
             * @param type the node type.
             * @return the node type name.
             */
            public String nodeType(short type) {
                switch(type) {
                    case Node.ELEMENT_NODE:
                        return "ELEMENT_NODE";
                    case Node.ATTRIBUTE_NODE:
                        return "ATTRIBUTE_NODE";
                    case Node.TEXT_NODE:
                        return "TEXT_NODE";
                    case Node.CDATA_SECTION_NODE:
                        return "CDATA_SECTION_NODE";
                    case Node.ENTITY_REFERENCE_NODE:
                        return "ENTITY_REFERENCE_NODE";
                    case Node.ENTITY_NODE:
                        return "ENTITY_NODE";
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        return "PROCESSING_INSTRUCTION_NODE";
                    case Node.COMMENT_NODE:
                        return "COMMENT_NODE";
                    case Node.DOCUMENT_NODE:
                        return "DOCUMENT_NODE";
                    case Node.DOCUMENT_TYPE_NODE:
                        return "DOCUMENT_TYPE_NODE";
                    case Node.DOCUMENT_FRAGMENT_NODE:
                        return "DOCUMENT_FRAGMENT_NODE";
                    case Node.NOTATION_NODE:
                        return "NOTATION_NODE";
                    default:
                        return "<UNKNOWN>";
                }
            }

            /**
             * this class accepts the field nodes below a rec node
             * and rejects nested rec nodes.
             */
            class FieldFilter implements NodeFilter {
                public short acceptNode(Node n) {
                    short ret = NodeFilter.FILTER_SKIP;
                    String nodeName = n.getNodeName();

                    if (nodeName != null) {
                        if(nodeName.compareTo("rec") != 0) {
                            ret = NodeFilter.FILTER_ACCEPT;
                        } else {
                            // For a NodeIterator, FILTER_REJECT acts the same as FILTER_SKIP. The
                            // rec node at the iterator root is not returned, but elements beneath
                            // it are still visited.
                            ret = NodeFilter.FILTER_REJECT;
                        }
                    }

                    return ret;
                }
            }

            /**
             * gets the next element in the database.
             * @return false if another element cannot be gotten. Else
             *         true.
             */
            public boolean next() {

                // The shared iterator and document are read under the _doc monitor, the same one
                // setValue() and close() use to change the tree.
                synchronized(_doc) {
                    //
                    // Get the next node.
                    _currentNode = _recIterator.nextNode();

                    if(_currentNode == null) {
                        return false;
                    }

                    _valueVector = new Vector();


                    DocumentTraversal traversable = (DocumentTraversal) _doc;
                    NodeIterator fieldIterator = traversable.createNodeIterator(
                        _currentNode, NodeFilter.SHOW_ELEMENT, new FieldFilter(), true);
                    Node node;

                    // Every element below the rec adds one entry, in document order, and its value
                    // includes the text of its descendants. getValue(int) and the column index
                    // built in the constructor therefore line up only when a rec holds one flat
                    // element per column, in column order, which is the shape insert() writes.
                    while ((node = fieldIterator.nextNode()) != null) {
                        //
                        // Handle the value. Go through each text node.
                        // Append any value that is not an element element.

                        StringBuffer value = new StringBuffer();

                        NodeIterator textIterator = traversable.createNodeIterator(
                            node,NodeFilter.SHOW_TEXT + NodeFilter.SHOW_CDATA_SECTION
                                + NodeFilter.SHOW_ENTITY_REFERENCE,
                            null,true);
                        Node textNode;

                        while( (textNode = textIterator.nextNode()) != null ) {
                            value.append(textNode.getNodeValue());
                        }

                        //
                        // Push the node value.
                        _valueVector.addElement(value.toString());
                    }

                    //
                    // Return true. We got a record.
                    return true;
                }
            }

            /**
             * closes the curser. Removes the nodes marked for removal
             * and gives up the read lock.
             * @return true.
             */
            public boolean close() {
                if(_rmTbl != null) {
                    //
                    // Try to remove each node.
                    synchronized(_doc) {
                        Enumeration enumeration = _rmTbl.keys();
                        while(enumeration.hasMoreElements()) {
                            _currentNode = (Node)enumeration.nextElement();
                            // Marked nodes are detached only here, so before close() a removed
                            // record is still returned by next() and after reset(). Removal runs
                            // under the read lock. The synchronized block on _doc is what orders
                            // it against next() and setValue() in other cursers of the same table.
                            _currentNode.getParentNode().removeChild(_currentNode);
                        }
                    }
                }

                // Cleared so that remove() returns false after close() instead of marking a node
                // that is already detached.
                _currentNode = null;

                //
                // Give up our read lock.
                _rwLock.readUnlock();

                return true;
            }

            /**
             * gets the record count.
             * @return the record count given to the curser.
             */
            public int recCount() {
                // Cursers from getNewCurser() carry -1. The count is returned as given and is
                // never recalculated here.
                return _recCount;
            }

            /**
             * gets the column value.
             * @param name the column name.
             * @return the value of the column.
             */
            public String getValue(String name) {
                Integer index;
                int i = name.indexOf('.');
                if(i < 0) {
                    index = (Integer)_tbl.get(name.toLowerCase());
                } else {
                    String tblName = name.substring(0,i);
                    if(tblName.equalsIgnoreCase(_name)) {
                        name = name.substring(i + 1);
                        index = (Integer)_tbl.get(name.toLowerCase());
                    } else {
                        index = null;
                    }
                }

                if(index == null) {
                    return null;
                }

                // Returns null when a table prefix names another table or the column is unknown.
                // It throws if the record has fewer values than the column's index.
                return (String) _valueVector.elementAt(index.intValue());
            }

            /**
             * gets the column value.
             * @param index the column number.
             * @return the value of the column.
             */
            public String getValue(int index) {
                // The index is the position of the field element under the rec, not a position in
                // _cols.
                return (String) _valueVector.elementAt(index);
            }

            /**
             * gets the column sql type.
             * @param colName the column name.
             * @return the column sql type.
             */
            public String getType(String colName) {
                // Try to see if the requested column is in this table.
                int i = colName.indexOf('.');
                if(i >= 0) {
                    //
                    // Get the table name.
                    String tblName = colName.substring(0,i);
                    if(!tblName.equalsIgnoreCase(_name)) {
                        // Null means the prefix names another table. Null from the loop below
                        // means the column is unknown.
                        return null;
                    }

                    //
                    // Get the column name.
                    colName = colName.substring(i + 1);
                }

                //
                // Try to get the crazy cols.
                for (i = 0;i < _cols.length;i++) {
                    if(colName.equalsIgnoreCase(_cols[i][0])) {
                        return _cols[i][1];
                    }
                }

                return null;
            }

            /**
             * @return the number of columns the curser has.
             */
            public int size() {
                return _valueVector.size();
            }


            /**
             * @return the list of columns.
             */
            public String[][] cols() {
                return _cols;
            }
        }

        /**
         * @return the table name.
         */
        public String name() {
            return _name;
        }

        /**
         * gets a new curser for the table.
		 */
        public Curser getNewCurser() {
            return new XMLCurser(-1);
        }

        /**
		 * adds a new row to the table. Updates the modified flag to
		 * indicate that the database has changed.
         * @param values the list of row values.
		 */
		public boolean insert(LinkedList values) {
			boolean ret = false;

            _rwLock.writeLock();
            try {

                //
                // Construct the REC.

                Element rec = _doc.createElement("rec");
                Iterator iterator = values.iterator();
                for(int i = 0;iterator.hasNext();i++) {
                    Object value = iterator.next();

                    // Values are matched to columns by position. More values than columns throws
                    // ArrayIndexOutOfBoundsException. Fewer values leave trailing columns without
                    // an element. Column names become element names, so they must be valid XML
                    // names.
                    Element field = _doc.createElement(_cols[i][0]);
                    Text data = _doc.createTextNode(value.toString());
                    field.appendChild(data);
                    rec.appendChild(field);
                }

                //
                // Connect the rec node to the top of the document.

                DocumentTraversal traversable = (DocumentTraversal) _doc;
                NodeIterator nodeIterator = traversable.createNodeIterator(
                    _doc, NodeFilter.SHOW_ELEMENT, null,true);

                Node node;
                while((node = nodeIterator.nextNode()) != null) {
                    if (node.getNodeName() != null) {
                        // The rec goes under the first table element in document order. The
                        // finally block still runs after this return, so the flag is set and the
                        // write lock is released.
                        if(node.getNodeName().compareTo("table") == 0) {
                            node.appendChild(rec);
                            return true;
                        }
                    }
                }
            } finally {
                // The flag is set on every path, including the one that returns false because no
                // table element was found.
                synchronized(_modLock) {
                    _mod = true;
                }
                _rwLock.writeUnlock();
            }
			return ret;
		}

		public boolean save() {
			boolean ret = true;

            //
            // Get the write lock.
            _rwLock.writeLock();

			try {
                try {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();

                    transformer.setOutputProperty(OutputKeys.INDENT,"yes");
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"no");
                    transformer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
                    // Writes the DOCTYPE back so the saved file can be validated by the validating
                    // parser when it is loaded again.
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"table.dtd");

                    transformer.transform(new DOMSource(_doc),
                        new StreamResult(new File(_fileName)));

                } catch(Throwable th) {
                    th.printStackTrace();
					ret = false;
                }
            } finally {
                // A table that could not be written stays modified, so a later sync writes it.
                synchronized(_modLock) {
                    if(ret) {
                        _mod = false;
                    }
                }
                _rwLock.writeUnlock();
            }

			return ret;
		}

		/**
		 * deletes the table's file under its write lock.
		 */
		public boolean drop() {
            _rwLock.writeLock();
            return (new File(_fileName)).delete();
		}

		/**
		 * this meathod returns an array of the table's column
         * definitions.
		 */
		public String[][] cols() {
			return _cols;
		}
    }

    /**
     * this error handler holds all of the errors that were found while
     * validating the input.
     */
    private static class XMLErrorHandler implements ErrorHandler {

        LinkedList errorList = new LinkedList();

        private String getParseExceptionInfo(SAXParseException spe) {
            errorList.add(spe);

            String systemId = spe.getSystemId();
            if (systemId == null) {
                systemId = "null";
            }

            String info = "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
            return info;
        }

        public void warning(SAXParseException spe) throws SAXException {
            errorList.add(spe);
        }

        public void error(SAXParseException spe) throws SAXException {
            errorList.add(spe);
        }

        public void fatalError(SAXParseException spe) throws SAXException {
            errorList.add(spe);
        }
    }


    /**
     * constructor for the xml table manager.
     *
     * @param name the database's name.
     * @param dataDirectory the data directory.
     */
	public XMLDatabase(String name, String dataDirectory) throws DBException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Validation must stay on for setIgnoringElementContentWhitespace to take effect, since
        // whitespace is ignorable only where the DTD declares element content.
        dbf.setValidating(true);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        // Coalescing merges CDATA into adjacent text. Entity references are kept as nodes, which
        // is why next() also collects SHOW_ENTITY_REFERENCE nodes.
        dbf.setCoalescing(true);
        dbf.setExpandEntityReferences(false);

        _db = null;
        try {
            _db = dbf.newDocumentBuilder();
        } catch(ParserConfigurationException pce) {
            throw new DBException(pce.getMessage());
        }
        // None of these handlers throws, so warnings and validation errors are only collected and
        // never end a parse. One handler is shared by every table parse, so its list grows for the
        // life of the database.
        _db.setErrorHandler(new XMLErrorHandler());


		_name = name;
        _dataDirectory = dataDirectory;

        File f = new File(_dataDirectory);
        if(!f.exists()) {
            f.mkdir();
        }

        // Table files name table.dtd as a relative system id, resolved against the file's own
        // directory. The DTD must be in the data directory before any table is parsed below.
        f = new File(_dataDirectory + "/table.dtd");
        if(!f.exists()) {
            try {
				FileOutputStream fout = new FileOutputStream(f);
				BufferedOutputStream bout = new BufferedOutputStream(fout);
				PrintStream out = new PrintStream(bout);

                out.println("<?xml version='1.0' encoding='us-ascii'?>");
                out.println("<!ELEMENT table (rec*)>");
                out.println("<!ELEMENT rec (ANY+)>");
                out.flush(); fout.close();
			} catch(Throwable th) {
				throw new DBException(th.getMessage());
			}
        }

        f = new File(_dataDirectory + "/data.dat");
        // A new database starts with an empty master table, so save() has one to write.
        if(!f.exists()) {
            try {
                PrintStream out = new PrintStream(new FileOutputStream(f));
                out.println("\"TableName\",\"ColumnName\",\"ColumnType\",\"NotNull\"");
                out.close();
            } catch(Throwable th) {
                throw new DBException(th.getMessage());
            }
        }
        if(f.exists()) {
            _masterTable = new MasterTable(f);

            //
            // Time to load saved tables.
            Curser c = _masterTable.getNewCurser();
            try {
                String lastTableName = "";

                while(c.next()) {
                    String tableName = c.getValue("TableName");
                    // Consecutive master rows with the same TableName, ignoring case, describe one
                    // table, so each run of rows loads that table once.
                    if(!lastTableName.equalsIgnoreCase(tableName)) {
                        lastTableName = tableName;

                        String[][] cols = _masterTable.loadCols(tableName);
                        // Table files sit in the data directory as <name>.xml, the same path
                        // createTable() builds.
                        String tableFileName = _dataDirectory + "/" + tableName + ".xml";

                        System.out.println("LOAD-TABLE(" + tableName + ")");

                        Table t = new XMLTable(tableName,tableFileName,cols);
                        _tables.put(t.name().toLowerCase(), t);
                    }
                }
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }
	}

	/**
     * creates a table.
     * @param name the table name.
     * @param cols the table cols.
     */
    public Table createTable(String name, String[][] cols) {
        //
        // Make sure the table does not exist yet.
        Table tbl = getTable(name);

        if(tbl != null) {
            return null;
        }

        String fileName = _dataDirectory + "/" + name + ".xml";

        // Both paths are made canonical, so names holding ".." or links that leave the data
        // directory are refused.
        if(!isInDataDirectory(new File(fileName))) {
            return null;
        }

        try {
            tbl = new XMLTable(name, fileName, cols);
        } catch(DBException dbe) {
            return null;
        }

        //
        // Push the table on to the list.
        synchronized(_tables) {
            // Keys are lower-cased, so table names are unique ignoring case. "Master" always
            // resolves to the master table in getTable(), so a table by that name cannot be
            // reached through getTable(). Checked again under the lock, so of two callers with
            // one name only the first succeeds.
            if(_tables.containsKey(name.toLowerCase())) {
                return null;
            }
            _tables.put(name.toLowerCase(), tbl);
        }

        //
        // Set the modified bit.
        synchronized(_modLock) {
            _mod = true;
        }

        //
        // Return the new table.
        return tbl;
    }

    /**
     * @param f the file to check.
     * @return true if the file lies below the data directory.
     */
    private boolean isInDataDirectory(File f) {
        try {
            String base = new File(_dataDirectory + "/").getCanonicalPath();
            // The trailing separator keeps a sibling folder from passing the prefix test. For
            // example, with base /srv/data/, /srv/data2/t.xml does not start with it.
            if(!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return f.getCanonicalPath().startsWith(base);
        } catch(IOException ioe) {
            return false;
        }
    }

    /**
	 * @return the name of the database.
	 */
    public String name() {
        return _name;
    }

    /**
     * @return a new temp file in the data directory's temp folder,
     *         or null if it cannot be created.
     */
    public File getTempFile() {
        File f = new File(_dataDirectory + "/temp");

        if(!f.exists()) {
            f.mkdir();
        }

        try {
            return File.createTempFile("TEMP_",".dat",f);
        } catch(IOException ioe) {
            return null;
        }
    }

    /**
     * gets a table by name.
     *
     * @param table the table id.
     */
    public Table getTable(String table) {
        if(table.equalsIgnoreCase("Master")) {
            return _masterTable;
        }

        synchronized(_tables) {
            return (Table) _tables.get(table.toLowerCase());
        }
    }

    /**
     * @return the table names.
     */
	 public String[] tableNames() {
        String[] ret;
        synchronized(_tables) {
            // The array is sized and filled under the same lock, so a concurrent createTable()
            // cannot overrun it. The master table is not listed.
            ret = new String[_tables.size()];
            Enumeration e = _tables.elements();
            for (int i = 0;e.hasMoreElements();i++) {
                ret[i] = ((Table) e.nextElement()).name();
            }
        }

        return ret;
    }

    /**
     * @param table the table id.
     */
	public boolean dropTable(String table) {
        Table tbl;
        synchronized(_tables) {
            tbl = (Table) _tables.remove(table.toLowerCase());
        }
        if(tbl == null) {
            return false;
        }

        synchronized(_modLock) {
            _mod = true;
        }
        return tbl.drop();
    }

	/**
     * saves the database's current state.
     */
    public boolean save() {
        try {
            // The master state is written first, then each modified table file.
            _masterTable.saveState(_dataDirectory,_tables);

            synchronized(_modLock) {
                _mod = false;
            }

            sync();

        } catch(Throwable th) {
            //
            // Return that we could not save the database.
            return false;
        }
        return true;
    }

    /**
     * @return the modification status.
     */
    public boolean modified() {
        synchronized(_modLock) {
            return _mod;
        }
    }

    /**
     * saves all un-saved tables.
     */
    public void sync() {
        //
        // Save modified tables to their xml files.
        Enumeration enumeration = _tables.elements();
        while (enumeration.hasMoreElements()) {
            // The cast holds because only the constructor and createTable() add to _tables, and
            // both add XMLTable instances.
            XMLTable xmlTable = (XMLTable) enumeration.nextElement();
            if (xmlTable.modified()) {
                // Only tables with unsaved inserts, setValue() or remove() calls are written. The
                // database's own flag tracks createTable() only.
                xmlTable.save();
            }
        }
    }

    /**
     *  closes the database. Does nothing.
     */
    public void close() {
    }
}
