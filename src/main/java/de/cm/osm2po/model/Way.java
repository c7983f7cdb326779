package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;

/**
 * An OSM-way resolved against its nodes and relations.
 * Its full stream form is the OsmWay form followed by
 * the nodes (with their relations) and the way's own relations.
 */
public class Way extends OsmWay {

	private Node[] nodes;
	private Relation[] relations;

	public Node[] getNodes() {
		return nodes;
	}

	public void setNodes(Node[] nodes) {
		this.nodes = nodes;
	}

	public Relation[] getRelations() {
		return relations;
	}

	public void setRelations(Relation[] relations) {
		this.relations = relations;
	}

	@Override
	public void clear() {
		super.clear();
		nodes = null;
		relations = null;
	}

	/**
	 * Reads the plain OsmWay form, without nodes and relations.
	 */
	public Way readFromOsmWayStream(InStream inStream) {
		super.readFromStream(inStream);
		return this;
	}

	/**
	 * Writes the plain OsmWay form, without nodes and relations.
	 */
	public void writeToOsmWayStream(OutStream outStream) {
		super.writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public void writeToStream(OutStream outStream) {
		super.writeToStream(outStream);
		final int nNodes = null == nodes ? 0 : nodes.length;
		VarLong.writeUnsigned(nNodes, outStream);
		for (int i = 0; i < nNodes; i++)
			nodes[i].writeToStream(outStream);
		final int nRelations = null == relations ? 0 : relations.length;
		VarLong.writeUnsigned(nRelations, outStream);
		for (int i = 0; i < nRelations; i++)
			relations[i].writeToStream(outStream);
	}

	/** @see de.cm.osm2po.primitives.Var */
	@Override
	public Var readFromStream(InStream inStream) {
		super.readFromStream(inStream);
		final int nNodes = (int) VarLong.readUnsigned(inStream);
		nodes = new Node[nNodes];
		for (int i = 0; i < nNodes; i++) {
			nodes[i] = new Node();
			nodes[i].readFromStream(inStream);
		}
		final int nRelations = (int) VarLong.readUnsigned(inStream);
		if (nRelations > 0) {
			relations = new Relation[nRelations];
			for (int i = 0; i < nRelations; i++) {
				relations[i] = new Relation();
				relations[i].readFromStream(inStream);
			}
		}
		return this;
	}
}
