/*
 * Extends the OSM node record with an optional array of relations. It is written as the base node
 * data, then a one-byte relation count, then each relation in turn. readFromStream reads back in
 * that order, while readFromOsmNodeStream reads only the base node data and sets relations to
 * null.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A OSM-node with relations.
 */
public class Node extends OsmNode {
	
	private Relation[] relations;	
	
	public Node() {
	}

	public Node(double lat, double lon) {
		super(lat, lon);
	}
	
	public void setRelations(Relation[] relations) {
		this.relations = relations;
	}
	
	public Relation[] getRelations() {
		return relations;
	}
	
	@Override
	public void clear() {
		super.clear();
		this.relations = null;
	}
	
	@Override
	public String toString() {
	    String s = super.toString();
		if (relations != null) {
			s += " Relations[" + relations.length + "]:";			
			for (int i = 0; i < relations.length; i++) 
				s += " (" + relations[i].toString() + ")";			
		}
		return s;
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
    public void writeToStream(OutStream outStream) {    	
    	int nRelations = 0;
    	if (relations != null) 
    		nRelations = relations.length;
    	
		// Base data must come first because readFromStream reads it before the count.
		super.writeToStream(outStream);
    	
    	// write number of Relations
   		outStream.writeByte((byte) nRelations);
   		
   		// write Relations    	
		if (nRelations > 0) {
			for (int i = 0; i < nRelations; i++) {
				relations[i].writeToStream(outStream);
			}	 
		}
    }
    
    public Node readFromOsmNodeStream(InStream inStream) {
        // Reset first because the plain OSM node record carries no relations.
        relations = null;
        super.readFromStream(inStream);
       	return this;
    }
    
	/** @see de.cm.osm2po.primitives.Var */
	@Override
    public Var readFromStream(final InStream inStream) {    	
		super.readFromStream(inStream);

		// read number of Relations
		int nRelations = inStream.readByte();

		// read Relations
		if (nRelations > 0) {			
			// A fresh array and fresh Relation objects are built on each read, so an array
			// returned earlier by getRelations is left unchanged.
			relations = new Relation[nRelations];
			for (int i = 0; i < nRelations; i++) {
				relations[i] = new Relation();
				relations[i].readFromStream(inStream);				
			}
		}
		return this;
    }
}
