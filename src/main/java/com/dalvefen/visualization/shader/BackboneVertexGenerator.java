/*
 * Builds the vertex and index data for a protein backbone drawn as a ribbon, thread or spool along
 * the residues of the sample's sequence. generateVertices walks the sequence residue by residue,
 * asks getResidueRibbonNode for each residue's CA, O and N coordinates, and turns each consecutive
 * CA pair into one renderer node: a midpoint position plus a width vector set by secondary
 * structure. Each terminus residue closes the current chain's BackboneRenderer and starts a new
 * one. setRibbonNodeColor colors nodes using the seqProtocol and resTypeMethod fields that
 * generateVertices loads first, so it depends on that call order. Once the loop ends, every
 * collected renderer draws into the shared buffers in turn, carrying the running vertex count.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.visualization.BackboneNodeColor;
import com.dalvefen.visualization.BackboneRenderer;
import com.dalvefen.visualization.BackboneStyle;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.Coord3D;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.MoleculeView;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PDBDictionary;
import com.scigress.chemicalsample.PartRefMap;
import com.scigress.chemicalsample.Residue;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SequenceInterface;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackboneVertexGenerator implements VertexGenerator {

	private final static Logger m_log = LogManager.getLogger(BackboneVertexGenerator.class);

	/**
	 * When the molecule view's residue box color equals this value, generateVertices recomputes
	 * the sequence protocol's color range before building nodes.
	 */
	private final static int RC_SEQ_PROTOCOL = 1;
	
	/**
	 * Holds one residue's backbone atoms. The constructor copies all three coordinates, so
	 * generateVertices can overwrite them in place with set(); the color array is kept as passed.
	 */
	private class BackBoneAtomCoords
	{
		Coord3D CA;
		Coord3D O;
		Coord3D N;
		float[] CAColor;
		
		protected BackBoneAtomCoords(Coord3D CA, Coord3D O, Coord3D N, float[] CAColor)
		{
			this.CA = new Coord3D(CA);
			this.O = new Coord3D(O);
			this.N = new Coord3D(N);
			this.CAColor = CAColor;
		}
	}
	
	/**
	 * Flags that pick which branch of setRibbonNodeColor runs. The branches are tested in a fixed
	 * order, so the first true flag in that order wins.
	 */
	private class ColorThreadBy
	{
		private boolean sequence = false;
		private boolean secStruct = false;
		private boolean chainNumber = false;
		private boolean temperature = false;
		private boolean residueCGF = false;
		private boolean alphaCarbon = false;
	}

	private ChemicalSample chemicalSample;
	private ViewSettings viewSet;
	private int backboneStyle;
	private int vertexStorageSize, indicesStorageSize;
	private ColorThreadBy colorThreadBy = new ColorThreadBy();
	/**
	 * Loaded from the molecule view on each generateVertices call and read later by
	 * setRibbonNodeColor.
	 */
	private int seqProtocol, resTypeMethod;
	private Set<VertexStorage.PreProcessing> requiredPreProcessing;

	public BackboneVertexGenerator(ChemicalSample chemicalSample, ViewSettings viewSet, int backboneStyle, int basicVertexStorageSize, int basicIndicesStorageSize) {
		this.chemicalSample = chemicalSample;
		this.viewSet = viewSet;
		this.backboneStyle = backboneStyle;
		this.vertexStorageSize = basicVertexStorageSize;
		this.indicesStorageSize = basicIndicesStorageSize;
		this.requiredPreProcessing = new HashSet<VertexStorage.PreProcessing>();
		// The flat ribbon asks the storage to disable face culling.
		if (backboneStyle == BackboneStyle.FLAT_RIBBON) {
			requiredPreProcessing.add(VertexStorage.PreProcessing.CULL_FACE_DISABLED);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvefen.visualization.shader.VertexGenerator#getGeneratedVertexCount()
	 */
	@Override
	public int getGeneratedVertexCount() {
		// Returns the storage capacity given to the constructor, not a count of what the last
		// generateVertices call produced.
		return vertexStorageSize;
	}

	/* (non-Javadoc)
	 * @see com.dalvefen.visualization.shader.VertexGenerator#getGeneratedIndicesCount()
	 */
	@Override
	public int getGeneratedIndicesCount() {
		return indicesStorageSize;
	}

	/* (non-Javadoc)
	 * @see com.dalvefen.visualization.shader.VertexGenerator#getVertexStorageSize()
	 */
	@Override
	public int getVertexStorageSize() {
		return vertexStorageSize;
	}

	/* (non-Javadoc)
	 * @see com.dalvefen.visualization.shader.VertexGenerator#getIndicesStorageSize()
	 */
	@Override
	public int getIndicesStorageSize() {
		return indicesStorageSize;
	}

	@Override
	public VertexStorage.Type getRequiredStorageType() {
		return VertexStorage.Type.VERTEX_NORMAL_COLOR_INDEXED_STRIP;
	}

	@Override
	public Set<VertexStorage.PreProcessing> getRequiredPreProcessing() {
		return requiredPreProcessing;
	}

	/**
     *deal with ribbons
     */
	@Override
	public int generateVertices(FloatBuffer dataBuffer, IntBuffer indicesBuffer, int generatedVerticesCount) {
		// i counts the nodes placed in the current renderer, and pBBAC holds the atoms of the last
		// residue that added a node. The loop moves residueIndex forward by hand on every path
		// that does not break out.
		BackBoneAtomCoords pBBAC, pNewBBAC;
		Coord3D CAO, CAN, norm, width, cNormal, center, highPt, lowPt;
		int i;
		NameID pSecondaryStructure;
		PartRef resPartRef; //ATOM PART REF
		double length, dotProduct;
		
		// The bounds start inverted, so the first CA merged in replaces both corners.
		highPt = new Coord3D(-1.0e+37, -1.0e+37, -1.0e+37);
		lowPt = new Coord3D(1.0e+37, 1.0e+37, 1.0e+37);
		width = new Coord3D();
		
		PartRef moleculeViewPartRef = viewSet.getOrMakeMoleculeViewPartRef();
		MoleculeView moleculeView = chemicalSample.getMoleculeViewTable();
		int m_ResBoxColor = moleculeView.getResBoxColor(moleculeViewPartRef);
		seqProtocol = moleculeView.getSeqProtocol(moleculeViewPartRef);
		resTypeMethod = moleculeView.getResTypeMethod(moleculeViewPartRef);
		ArrayList<BackboneRenderer> ribbonRenderers = new ArrayList<>();
		SequenceInterface seqIface = chemicalSample.fetchSequence();
		// With an empty sequence the buffers are not touched and the incoming count is returned as
		// it came.
		if (seqIface.size() <= 0) //no sequence
			return generatedVerticesCount;

		// adjust color ranges of the sequence protocol
		if (m_ResBoxColor == RC_SEQ_PROTOCOL && seqProtocol >= 0) {
			// The range starts inverted, with the minimum slot high and the maximum slot low,
			// before it is passed in to be filled.
			double[] seqPropRange  = new double[2];
			seqPropRange[1] = -1.0e+08;
			seqPropRange[0] = 1.0e+08;
			seqIface.recomputeSequenceProtocol(seqProtocol, seqPropRange);
			seqIface.setProtocolColors(PDBDictionary.getInstance().getSeqProtocolColorsCount(seqProtocol), seqPropRange);
		}
		// Each renderer gets room for three more nodes than there are residues, which covers the
		// two start nodes and the terminus end node in addition to one node per residue.
		BackboneRenderer pRenderer = new BackboneRenderer(seqIface.size() + 3, backboneStyle, 5, dataBuffer, indicesBuffer);

		// Set before any color call, so from this point setRibbonNodeColor applies each residue's
		// CA atom color.
		colorThreadBy.alphaCarbon = true;
		AtomView aAtomView = chemicalSample.getAtomViewTable();
		Atoms atoms = chemicalSample.getAtomsTable();
		PartRefMap atomViewObjectMap = chemicalSample.getViewObjectMap(atoms, aAtomView, viewSet.getWindowView(), true);
        NameID previousSS = null;
        Residue pResidue;
		i = 0;
        pBBAC = null;
		for(int residueIndex = -1; residueIndex < seqIface.size()-1; ) {
			pResidue = seqIface.getNextResidue(residueIndex);
			if (pResidue == null) //end of sequence
				break;

			// A terminus closes the current chain only if it has nodes. It moves node i-1 back
			// onto the last residue's N, adds a final node at that residue's CA, and reuses the
			// previous width. The chain is then stored, and the bounds and counter are reset for a
			// fresh renderer.
			if (pResidue.isTerminus()) {
				if (pRenderer != null && i > 0) {
					pRenderer.SetNodePos(i - 1, pBBAC.N);
					pRenderer.SetNodePos(i, pBBAC.CA);
					pRenderer.SetNodeWidth(i, pRenderer.GetNodeWidth(i - 1));
					i++;
					pRenderer.SetnNodesUsed(i);
					pRenderer.SetVisible(true);
					pRenderer.SetBoundingBox(highPt, lowPt);
					center = lowPt.findMidpoint(highPt);
					pRenderer.SetCenterPoint(center);
					pRenderer.SetHighlight(true);
					ribbonRenderers.add(pRenderer);
					highPt.set(-1.0e+37, -1.0e+37, -1.0e+37);
					lowPt.set(1.0e+37, 1.0e+37, 1.0e+37);
					i = 0;
					pRenderer = new BackboneRenderer(seqIface.size() + 3, backboneStyle, 5, dataBuffer, indicesBuffer);
				}
				residueIndex++;
				continue;
			}
			
			// Residues of these two types are passed over and add no node.
			if (pResidue.getResType() == 21 || pResidue.getResType() == 30) {
				residueIndex++;
				continue;
			}

			resPartRef = pResidue.getGroupPartRef();		

			// The first usable residue of a chain places two nodes, one at N and one at CA. Their
			// widths stay unset until the third node fills them in.
			if (i == 0) { //first residue
		        pBBAC = getResidueRibbonNode(chemicalSample, resPartRef); //get backbone atoms of residue
		        if (pBBAC != null) {
					pRenderer.SetNodePos(i, pBBAC.N);
					setRibbonNodeColor(chemicalSample, i, pResidue, pRenderer, resPartRef, aAtomView, atomViewObjectMap, pBBAC.CAColor);
		            i++;
					pRenderer.SetNodePos(i, pBBAC.CA);
					setRibbonNodeColor(chemicalSample, i, pResidue, pRenderer, resPartRef, aAtomView, atomViewObjectMap, pBBAC.CAColor);
		            i++;
		        }
				residueIndex++;
		        continue;
			}

			CAO = new Coord3D();
			CAN = new Coord3D();
			norm = new Coord3D();
			cNormal = new Coord3D();

			pNewBBAC = null;

			//get residue's planar unit vector
			if (resPartRef != null) {
				pNewBBAC = getResidueRibbonNode(chemicalSample, resPartRef);
			}

			// getResidueRibbonNode never returns null, so this check fails only when the residue
			// has no group part reference. In that case the residue adds nothing and pBBAC is left
			// as it was.
			if (pNewBBAC != null) {
		        // The bounds grow only by the previous residue's CA.
		        lowPt.setLowerComponents(pBBAC.CA);
		        highPt.setHigherComponents(pBBAC.CA);

				//node position halfway between consecutive CA atoms
				cNormal.set(pBBAC.CA);
				cNormal.plus(pNewBBAC.CA);
				cNormal.divide(2.0);
	
				//get normal to plane (CAnext-CA)x(O-CA)
				CAN.set(pNewBBAC.CA);
				CAN.minus(pBBAC.CA);
				CAO.set(pBBAC.O);
				CAO.minus(pBBAC.CA);
				norm.set(CAN);
				norm.cross(CAO);
				
		        width.set(norm);
		        width.cross(CAN);
		        
		        //normalize norm and width for scaling
		        length = norm.magnitude();
		        // Collinear or coincident atoms give a zero vector. It is left unscaled instead of
		        // being divided by zero.
		        if (length > 0.)
		        	norm.divide(length);
		        length = width.magnitude();
		        if (length > 0.)
		        	width.divide(length);
	
				//ribbon width vector calc for coil or structure
		       	pSecondaryStructure = pResidue.getSecondaryStructure();
				// Coils and unmatched types get thin widths, of 0.15. Helices and sheets widen to
				// 1.3, except that sheets stay at 0.15 for threaded spools. Helices also push the
				// node 1.5 along the normal: left-handed helices subtract it and right-handed
				// helices add it. In the example, a right helix node moves from (1.9,0,0) to
				// (1.9,0,1.5).
				if(pSecondaryStructure == SecondaryStructureType.SS_TURN || pSecondaryStructure == SecondaryStructureType.SS_OTHER) {  //coil
					width.multiply(0.15);
					if (colorThreadBy.secStruct)
						pRenderer.SetNodeColor(i, new BackboneNodeColor(1));
				}
				else if (pSecondaryStructure == SecondaryStructureType.SS_HELIX_LALPHA) {  
			          norm.multiply(1.5);
			          cNormal.minus(norm);
			          width.multiply(1.3);
			          if (colorThreadBy.secStruct)
			        	  pRenderer.SetNodeColor(i, new BackboneNodeColor(3));
				}
				else if (pSecondaryStructure == SecondaryStructureType.SS_HELIX_RALPHA || pSecondaryStructure == SecondaryStructureType.SS_HELIX_RPI || pSecondaryStructure == SecondaryStructureType.SS_HELIX_R310) {  
					norm.multiply(1.5);
					cNormal.plus(norm);
					width.multiply(1.3);

					if (colorThreadBy.secStruct)
						pRenderer.SetNodeColor(i, new BackboneNodeColor(3));
				}
				else if (pSecondaryStructure == SecondaryStructureType.SS_SHEET_PAR || pSecondaryStructure == SecondaryStructureType.SS_SHEET || pSecondaryStructure == SecondaryStructureType.SS_SHEET_ANTI) {
		            if (backboneStyle == BackboneStyle.THREADED_SPOOLS)
		              width.multiply(0.15);
		            else
		              width.multiply(1.3);

					if (colorThreadBy.secStruct)
						pRenderer.SetNodeColor(i, new BackboneNodeColor(2));
				}
				else { //other
		            width.multiply(0.15);
		            
					if (colorThreadBy.secStruct)
						pRenderer.SetNodeColor(i, new BackboneNodeColor(1));
				}
		
		        // For threaded spools, a run of residues in the same helix type collapses to one node. If
		        // the next residue is in the same helix, this residue emits nothing and pBBAC is
		        // not advanced, so the next midpoint spans from the older CA. Otherwise
		        // residueIndex is stepped back and this residue becomes the helix's last node.
		        // pResidue stays reassigned to the next residue.
		        if (backboneStyle == BackboneStyle.THREADED_SPOOLS && (pSecondaryStructure == SecondaryStructureType.SS_HELIX_LALPHA || pSecondaryStructure == SecondaryStructureType.SS_HELIX_RALPHA || pSecondaryStructure == SecondaryStructureType.SS_HELIX_RPI || pSecondaryStructure == SecondaryStructureType.SS_HELIX_R310) && previousSS == pSecondaryStructure) {
		        	//skip residues inside a helix, keep its last residue
		            residueIndex++;
		            if (residueIndex < seqIface.size()) {
		              pResidue = seqIface.getAt(residueIndex + 1);
		              if (pResidue != null && pSecondaryStructure == pResidue.getSecondaryStructure())
		                continue;
		            }
		            residueIndex--;
		        }

		        pRenderer.SetNodePos(i, cNormal);
		        // A width pointing away from the previous node's width is reversed so the ribbon
		        // does not flip over. For example, a previous width of (0,1,0) and a new width of
		        // (0,-1.3,0) give a dot product of -1.3, so the new width becomes (0,1.3,0).
		        dotProduct = width.dot(pRenderer.GetNodeWidth(i - 1));
		        if (dotProduct < 0.)
		        	width.negate();
		    	  
		        pRenderer.SetNodeWidth(i, width);

		        setRibbonNodeColor(chemicalSample, i, pResidue, pRenderer, resPartRef, aAtomView, atomViewObjectMap, pNewBBAC.CAColor);

		        // When the first midpoint node is placed, the two start nodes take its width and
		        // color, which overwrites the CA color they were given earlier.
		        if (i == 2) {
		          pRenderer.SetNodeWidth(0, width);
		          pRenderer.SetNodeWidth(1, width);
		          pRenderer.SetNodeColor(0, pRenderer.GetNodeColor(2));
		          pRenderer.SetNodeColor(1, pRenderer.GetNodeColor(2));
		        }

		        i++;
		        previousSS = pSecondaryStructure;
		        // The values are copied into pBBAC's own coordinates, so pBBAC does not share
		        // objects with pNewBBAC.
		        pBBAC.CA.set(pNewBBAC.CA);
		        pBBAC.O.set(pNewBBAC.O);
		        pBBAC.N.set(pNewBBAC.N);
			}
			residueIndex++;
	 	}

		// The last chain is closed with its nodes as they stand. Unlike the terminus path, no N or
		// CA end node is added here, and a chain with no nodes is dropped.
		if (pRenderer != null)
		{
			if (i > 0)
			{
				pRenderer.SetnNodesUsed(i);
				pRenderer.SetVisible(true);
				pRenderer.SetBoundingBox(highPt, lowPt);
				center = lowPt.findMidpoint(highPt);
				pRenderer.SetCenterPoint(center);
				pRenderer.SetHighlight(true);
				ribbonRenderers.add(pRenderer);
				highPt.set(-1.0e+37, -1.0e+37, -1.0e+37);
				lowPt.set(1.0e+37, 1.0e+37, 1.0e+37);
			}
			else
				pRenderer = null;
		}

		atomViewObjectMap = null;

		for(int rendererIndex = 0; rendererIndex < ribbonRenderers.size(); rendererIndex++)
		{
			BackboneRenderer renderer = ribbonRenderers.get(rendererIndex);
			generatedVerticesCount = renderer.Draw(generatedVerticesCount);
			// The ratio uses the running total across renderers. For example, 600 vertices against
			// a storage size of 1000 gives 0.6 and logs "60.0%".
			double capacityExhausted = generatedVerticesCount / (double)vertexStorageSize;
			if (capacityExhausted > 0.5)
				m_log.warn(String.format("BackboneRenderer %d/%d, generated %.1f%% allowed vertices", 
						rendererIndex+1, ribbonRenderers.size(), capacityExhausted * 100.0));
		}
		
		return generatedVerticesCount;
	}

	/**
	 * Never returns null. If the group is of type NA, or if any of its CA, O or N atoms is
	 * missing, the result holds default coordinates and a grey color.
	 */
	public BackBoneAtomCoords getResidueRibbonNode(ChemicalSample chemicalSample, PartRef resPartRef) 
	{
		BackBoneAtomCoords returnAtomCoords;
		PartRef aCaAtomPartRef = null;
		PartRef aCaAtomViewPartRef;
		PartRef anOAtomPartRef = null;
		PartRef anNAtomPartRef = null;
		Groups groups = chemicalSample.getGroups();
		NameProperty groupTypeProperty = (NameProperty) groups.getProperty("GroupType");
		PartRef[] residueAtomPartRefs = groups.getGroupAtoms(resPartRef);

		// The defaults put O and N one unit on either side of CA along z, so a residue without
		// real atoms still yields nonzero vectors.
		Coord3D pXYZCA = new Coord3D(0, 0, 0);
		Coord3D pXYZO = new Coord3D(0, 0, 1);
		Coord3D pXYZN = new Coord3D(0, 0, -1);
		float[] aCaAtomColor = new float[]{ 0.5f, 0.5f, 0.5f };
		Atoms atoms = chemicalSample.getAtomsTable();
		XYZProperty xyzProperty = atoms.getXYZProperty();
		IDSampleProperty idSampleProperty = atoms.getIDProperty();
		
		// NA group types don't have CA atoms
		if (groupTypeProperty.getNameID(resPartRef) != GroupType.NA)
		{
			aCaAtomPartRef = groups.getResidueAtombyName(residueAtomPartRefs, "CA");
			anOAtomPartRef = groups.getResidueAtombyName(residueAtomPartRefs, "O");
			anNAtomPartRef = groups.getResidueAtombyName(residueAtomPartRefs, "N");
		
			// missing backbone atoms keep the default coordinates and color
			if(aCaAtomPartRef != null && anOAtomPartRef != null && anNAtomPartRef != null)
			{
				// The color comes from the CA atom's view in the current window and is looked up
				// only when all three atoms exist.
				aCaAtomViewPartRef = chemicalSample.getAtomViewTable().getAtomView(aCaAtomPartRef, viewSet.getWindowView(), true); //get atom view for the CA atom
				aCaAtomColor = chemicalSample.getAtomViewTable().getColor(aCaAtomPartRef, aCaAtomViewPartRef); //get color for corresponding atom view
			
				int atomIndexCa = idSampleProperty.IDtoIndex(aCaAtomPartRef);
				int atomIndexO = idSampleProperty.IDtoIndex(anOAtomPartRef);
				int atomIndexN = idSampleProperty.IDtoIndex(anNAtomPartRef);
			
				pXYZCA = xyzProperty.getCoord3D(atomIndexCa);
				pXYZO = xyzProperty.getCoord3D(atomIndexO);
				pXYZN = xyzProperty.getCoord3D(atomIndexN);
			}
		}
	    
		returnAtomCoords = new BackBoneAtomCoords(pXYZCA, pXYZO, pXYZN, aCaAtomColor);
	    
		return returnAtomCoords;
	}

	/**
	 * Later branches run only when every earlier flag is false. A branch may leave the node's
	 * color unchanged, as with an out-of-range ID, a missing temperature property or a null view.
	 * The method returns true on every path.
	 */
	public boolean setRibbonNodeColor(ChemicalSample chemicalSample, int nodeNumber, Residue pResidue, BackboneRenderer pRenderer, PartRef resPartRef, AtomView aAtomView, PartRefMap atomViewObjectMap, float[] alphaCarbonColor) {
		float[] col;

		if (colorThreadBy.alphaCarbon) {
			pRenderer.SetNodeColor(nodeNumber, new BackboneNodeColor(alphaCarbonColor));
		} else if (colorThreadBy.residueCGF && !colorThreadBy.temperature) {
			// Each RGB component is multiplied by 256 before the nearest palette ID is found.
			int[] rgb = PDBDictionary.getInstance().getCGFResidueColor(pResidue.getAACode().charAt(0), resTypeMethod);
			pRenderer.SetNodeColor(nodeNumber, new BackboneNodeColor(DataDictionary.nearestColorID(rgb[0] * 256, rgb[1] * 256, rgb[2] * 256)));
		} else if (colorThreadBy.sequence) {
			int colorID = pResidue.getSeqPropColorID();
			// Only color IDs 0 to 11 are applied. Any other value leaves the node's existing
			// color.
			if (colorID >= 0 && colorID < 12) {
				int[] rgb = PDBDictionary.getInstance().getSeqProtocolColor(seqProtocol, colorID);
				pRenderer.SetNodeColor(nodeNumber, new BackboneNodeColor(DataDictionary.nearestColorID(rgb[0] * 256, rgb[1] * 256, rgb[2] * 256)));
			}
		} else if (colorThreadBy.chainNumber) {
			// For example, chain 'C' gives 'C'-'A'+2 = 4. Only chains 'A' to 'J' map into the
			// range 2 to 11.
			int colorID = pResidue.getChain().charAt(0) - 'A' + 2;
			if (colorID >= 0 && colorID < 12)
				pRenderer.SetNodeColor(nodeNumber, new BackboneNodeColor(colorID));
		} else if (colorThreadBy.temperature) {
			col = null;
			Groups groups = chemicalSample.getGroups();
			PartRef[] groupAtomPartRefs = groups.getGroupAtoms(resPartRef);
			PartRef CAAtomPartRef = groups.getResidueAtombyName(groupAtomPartRefs, "CA");
			Atoms atoms = chemicalSample.getAtomsTable();
			IDSampleProperty idProperty = atoms.getIDProperty();
			int atomIndex = idProperty.IDtoIndex(CAAtomPartRef);
			DoubleProperty tempFactor = (DoubleProperty) atoms.getProperty("tempFactor");
			if (tempFactor != null)
			{
				Double tFactor = tempFactor.getAsDouble(atomIndex); 
				if (tFactor != null)
				{
					// For example, a temperature factor of 37.5 gives index 3 for the rainbow
					// color.
					int tF = (int)(tFactor / 10.0);
					col = DataDictionary.rainbowColor(tF);
					pRenderer.SetNodeColor(nodeNumber, new BackboneNodeColor(DataDictionary.nearestColorID(col)));
				}
			}
		} else if (!colorThreadBy.secStruct && pResidue.getResType() < 21) {
			Groups groups = chemicalSample.getGroups();
			PartRef[] groupAtomPartRefs = groups.getGroupAtoms(resPartRef);
			PartRef CAAtomPartRef = groups.getResidueAtombyName(groupAtomPartRefs, "CA");
			if (CAAtomPartRef != null) {
				Connectors connectors = chemicalSample.getConnectorsTable();
				PartRef[] atomView = connectors.getConnectedObjects(CAAtomPartRef, DataDictionary.ATOMVIEWID);
				// If the CA atom has no connected atom view, the window's default view is used.
				if (atomView.length == 0) {
					atomView = new PartRef[] { aAtomView.getDefaultView(viewSet.getWindowView()) };
				}
				if (atomView[0] != null) {
					Atoms atoms = chemicalSample.getAtomsTable();
					IDSampleProperty idProperty = atoms.getIDProperty();
					int atomIndex = idProperty.IDtoIndex(CAAtomPartRef);
					pRenderer.SetNodeColor(nodeNumber,
							new BackboneNodeColor(DataDictionary.nearestColorID(aAtomView.getColor(atomView[0], 0, atomIndex))));
				}
			} else {
				m_log.debug("residue " + resPartRef + " missing CA");
			}
		}
		return true;
	}


}
