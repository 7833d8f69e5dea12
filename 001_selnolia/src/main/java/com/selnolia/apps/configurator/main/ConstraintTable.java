/*
 * Evaluates one constraint table of a configurator item against a user's picks. Every table member
 * maps to a bit position, so picks, inclusion rows and exclusion rows are all BitSets of the
 * table's size. The constructor loads the table from the item and splits each exclusion row across
 * single-select option classes, and join can merge a compatible table's rows into this one.
 * perform turns a list of picked full names into a bit set, applies the inclusion matrix and then
 * the exclusion matrix, and leaves the resulting messages and hints readable through getMessages
 * and getHints until the next call. resolve instead searches for alternative pick sets that keep
 * one named member and attaches them as transient properties on that member's item.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.util.PrioritizedBitSetArray;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConstraintTable {
	private final static Logger log = LogManager.getLogger(ConstraintTable.class);
	private HashMap m_siblingMasks = new HashMap();
	private IModelBean m_model = null;
	/**
	 * The validity window defaults to the full long range and is exposed only through getStartDate
	 * and getEndDate.
	 */
	private long m_startDate=Long.MIN_VALUE;
	private long m_endData=Long.MAX_VALUE;

	private int m_constraintTableIndex=0;
	private String m_name=null;
	private int m_messageType=0;
	private String m_message=null;
	private int m_size=0;
	/**
	 * Full names of the table members, each formed as the owning item's full name, a dot and the
	 * table entry; the list index is the bit position used in every mask.
	 */
	private ArrayList m_domain=null;
	/**
	 * Reverse lookup from member full name to its bit position, filled alongside m_domain.
	 */
	private HashMap m_domainMap=new HashMap();
	/**
	 * Rows of members that may be picked together; null means no inclusion rule, so every pick set
	 * passes isValidSelection.
	 */
	private ArrayList m_inclusionMatrix=null;
	/**
	 * Exclusion rows after expand has split them per single-select option class; a pick set
	 * containing every bit of a row is in conflict.
	 */
	private ArrayList m_exclusionMatrix=null;
	/**
	 * Messages and hints are created lazily by addMessage and addHint and reset to null at the
	 * start of each perform, so null means none were produced.
	 */
	private ArrayList m_messages=null;
	private ArrayList m_hints=null;
	/**
	 * Caches the single-select flag of each option class, keyed by the class's full name, so
	 * repeated group walks don't query the bean again.
	 */
	private HashMap m_isMultiPick=new HashMap();
	
	/**
	 * Reads table i of the item; an index at or past the item's table count throws before any
	 * table data is read.
	 */
	public ConstraintTable(IModelBean model, IItemBean item, int i) throws SelnoliaException {
		ArrayList tableDomain=null;
		ArrayList exclusionRows=null;
		
		m_constraintTableIndex=i;
		m_model=model;

		if (i >= item.getConstraintTableCount()) {
			throw new SelnoliaException("Invalid constraint table index");
		}

		m_name=item.getConstraintTableName(i);
		m_message=item.getConstraintTableMessage(i);
		m_messageType=item.getConstraintTableMessageType(i);
		m_size=item.getConstraintTableSize(i);
		m_inclusionMatrix=item.getConstraintTableInclusions(i);
		exclusionRows=item.getConstraintTableExclusions(i);
		
		// pull table name, message, message type, size, and table values from
		// item.
		tableDomain=item.getConstraintTableDomain(i);

		// With an empty domain m_domain stays null and the name map stays empty.
		if (tableDomain.size()>0) {
			m_domain=new ArrayList(tableDomain.size());

			for(int j=0;j<tableDomain.size();j++) {
				String aName=item.getFullName()+"."+(String)tableDomain.get(j);
				
				m_domain.add(aName);
				m_domainMap.put(aName,new Integer(j));
			}
		}

		// An empty inclusion list is treated like no list at all, so isValidSelection accepts
		// every pick set rather than rejecting all of them.
		if (m_inclusionMatrix != null && m_inclusionMatrix.size() == 0) {
			m_inclusionMatrix=null;
		}

		// Exclusion rows are expanded only after m_domain and m_domainMap are filled, because
		// expand looks up each member's parent and sibling range through them.
		m_exclusionMatrix=expand(exclusionRows);
	}

	public void setModel(IModelBean model) {
		m_model=model;
	}

	public IModelBean getModel() {
		return m_model;
	}

	public long getStartDate() {
		return m_startDate;
	}

	public long getEndDate() {
		return m_endData;
	}

	public int getTableIndex() {
		return m_constraintTableIndex;
	}

	public String getName() {
		return m_name;
	}

	public int getMessageType() {
		return m_messageType;
	}

	public String getMessage() {
		return m_message;
	}

	public int getDimensions() {
		return m_size;
	}

	public ArrayList getDomain() {
		return m_domain;
	}

	public ArrayList getInclusions() {
		return m_inclusionMatrix;
	}

	public ArrayList getExclusions() {
		return m_exclusionMatrix;
	}

	/**
	 * Returns the option class's single-select flag, reading it from the bean only the first time
	 * a given full name is seen; later changes to the bean are not seen by this table.
	 */
	public boolean getIsSingleSelect(IOptionClassBean ocb) {
		Boolean ret=(Boolean)m_isMultiPick.get(ocb.getFullName());
		
		if (ret == null) {
			if (ocb.getIsSingleSelect()) {
				ret=Boolean.TRUE;
			} else {
				ret=Boolean.FALSE;
			}

			m_isMultiPick.put(ocb.getFullName(),ret);
		}								  

		return ret.booleanValue();
	}
	
	/**
	 * Two tables are joinable only when they have the same size, the same message type and the
	 * same member full names at every position, so their bit positions mean the same members.
	 */
	public boolean isJoinable(ConstraintTable t) {
		boolean ret=true;

		if (getDimensions() == t.getDimensions() &&
			getMessageType() == t.getMessageType()) {
			ArrayList domain=t.getDomain();

			for(int i=0;i<domain.size() && ret;i++) {
				// check that the item names match
				String domainElement=(String)domain.get(i);
				String internalElement=(String)m_domain.get(i);

				if (!domainElement.equals(internalElement)) {
					ret=false;
				}
			}
		} else {
			ret=false;
		}

		return ret;
	}

	/**
	 * Merges t's rows into this table and returns this table, which is modified in place; t is
	 * left unchanged and its row objects are added by reference rather than cloned.
	 */
	public ConstraintTable join(ConstraintTable t) {
		ArrayList inclusions=t.getInclusions();
		ArrayList exclusions=t.getExclusions();
		
		log.debug("CONSTRAINTS - joining "+getName()+" with "+t.getName());
		if (getInclusions() != null) {
			log.debug("CONSTRAINTS -   source "+getName()+" inclusions="+dump(getInclusions()));
		}

		if (getExclusions() != null) {
			log.debug("CONSTRAINTS -   source "+getName()+" exclusions="+dump(getExclusions()));
		}
		
		if (t.getInclusions() != null) {
			log.debug("CONSTRAINTS -   adding "+t.getName()+" inclusions="+dump(t.getInclusions()));
		}
		
		if (t.getExclusions() != null) {
			log.debug("CONSTRAINTS -   adding "+t.getName()+" exclusions="+dump(t.getExclusions()));
		}

		// An exclusion row of t is added only if no identical row already exists.
		if (exclusions != null) {
			if (m_exclusionMatrix == null) {
				m_exclusionMatrix=new ArrayList();
			}

			for(int i=0;i<exclusions.size();i++) {
				BitSet newElem=(BitSet)exclusions.get(i);
				boolean found=false;

				for(int j=0;j<m_exclusionMatrix.size() && !found;j++) {
					BitSet curElem=(BitSet)m_exclusionMatrix.get(j);

					if (curElem.equals(newElem)) {
						found=true;
					}
				}

				if (!found) {
					m_exclusionMatrix.add(newElem);
				}
			}
		}			

		if (inclusions != null) {
			if (m_inclusionMatrix == null) {
				m_inclusionMatrix=new ArrayList();
			}

			for(int i=0;i<inclusions.size();i++) {
				BitSet newElem=(BitSet)inclusions.get(i);
				boolean found=false;
				
				// A row of t is skipped when an existing row already contains all of its bits,
				// because OR-ing it into a clone of that row leaves the clone unchanged; for
				// example existing 1110 and new 0110 give 1110, so the new row adds nothing
				// isValidSelection would accept.
				for(int j=0;j<m_inclusionMatrix.size() && !found;j++) {
					BitSet curElem=(BitSet)m_inclusionMatrix.get(j);
					BitSet cloned=(BitSet)curElem.clone();

					cloned.or(newElem);
					if (curElem.equals(cloned)) {
						found=true;
					}
				}

				if (!found) {
					m_inclusionMatrix.add(newElem);
				}
			}
		}

		if (getInclusions() != null) {
			log.debug("CONSTRAINTS -   result "+getName()+" inclusions="+dump(getInclusions()));
		}

		if (getExclusions() != null) {
			log.debug("CONSTRAINTS -   result "+getName()+" exclusions="+dump(getExclusions()));
		}
		
		log.debug("CONSTRAINTS - done.");

		return this;
	}								
	
	/**
	 * Returns the bit position of a member full name, or -1 when the name is not in this table.
	 */
	private int getConstraintIndex(String itemName) {
		int ret=-1;
		Integer v=(Integer)m_domainMap.get(itemName);

		if (v != null) {
			ret=v.intValue();
		}

		return ret;
	}

	/**
	 * Builds the set of bits that picking member i would displace: for a member of a single-select
	 * option class that is every member with the same parent id, otherwise just the member itself,
	 * including when its item or parent can't be found.
	 */
	private BitSet getExclusivePickMask(int domainMember) {
		BitSet ret=new BitSet(m_size);
		IItemBean item=getItem(domainMember);
		IOptionClassBean parent=getParentItem(domainMember);

		if (item == null || parent == null || !getIsSingleSelect(parent)) {
			ret.set(domainMember);
		} else {
			for(int i=0;i<m_size;i++) {
				IItemBean aParent=getParentItem(i);

				if (aParent != null && parent != null &&
					aParent.getId() == parent.getId()) {
					ret.set(i);
				}
			}
		}

		return ret;
	}

	/**
	 * Marks members whose item is entitled and whose date window contains the current time, where
	 * a start or end date of 0 means unbounded. The time comes from the request's curtime
	 * attribute when present, else the system clock; an item whose checks throw stays unmarked.
	 */
	private BitSet getEntitledMask() {
		BitSet ret=new BitSet(m_size);
		Long curTimeLong=(Long)SelnoliaRequest.getCurrentRequest().getAttribute("curtime");
		long curTime=System.currentTimeMillis();
		
		if (curTimeLong != null) {
			curTime=curTimeLong.longValue();
		}

		for(int i=0;i<m_size;i++) {
			IItemBean item=getItem(i);
			try {
			if (item.getEntitlement() &&
				(item.getStartDate() == 0L || item.getStartDate() < curTime) &&
				(item.getEndDate() == 0L || item.getEndDate() > curTime)) {
				ret.set(i);
			}
			} catch(SelnoliaException ce) {};
		}

		return ret;
	}

	/**
	 * Returns the run of bit positions from the parent's first child to its last child, which
	 * assumes the option class's children appear in the domain as one unbroken run in the same
	 * order. A member without an item or parent yields an empty mask.
	 */
	private BitSet getSiblingMask(int domainMember) {
		BitSet ret=new BitSet(m_size);
		IItemBean item=getItem(domainMember);
		IOptionClassBean parent=getParentItem(domainMember);
			
		if (item != null && parent != null) {
			ArrayList children=parent.getChildren();
			IItemBean firstMember=(IItemBean)children.get(0);
			IItemBean lastMember=(IItemBean)children.get(children.size()-1);
			int first=getConstraintIndex(firstMember.getFullName());
			int last=getConstraintIndex(lastMember.getFullName());

			for(int i=first;i<=last;i++) {
				ret.set(i);
			}
		}

		return ret;
	}

	private int getBitCount(BitSet b) {
		return b.cardinality();
	}

	/**
	 * Lookup failures are logged and reported as null so callers can skip the member.
	 */
	private IItemBean getItem(String name) {
		IItemBean item=null;

		try {
			item=m_model.getObject(name);
		} catch(SelnoliaException ce) {
				log.error("Bad reference to an item in a constraint table");
		}

		return item;
	}
	
	private IItemBean getItem(int domainIndex) {
		IItemBean item=null;
		String memberName=(String)m_domain.get(domainIndex);
		
		if (memberName != null) {
		    item=getItem(memberName);
		}

		return item;
	}

	private IOptionClassBean getParentItem(int domainIndex) {
		IItemBean item=getItem(domainIndex);
		IOptionClassBean ret=null;

		if (item != null) {
			try {
				// The parent object is cast to an option class bean; a lookup failure is logged
				// and yields null.
				ret=(IOptionClassBean)m_model.getParentObject(item.getId());
			} catch(SelnoliaException ce) {
				log.error("Couldn't find an item referenced by a constraint table");
			}
		}

		return ret;
	}

	/**
	 * A message for the same pick name with the same text is recorded only once, even across
	 * several rows or picks in one perform.
	 */
	private void addMessage(String pickName, String message) {
		if (m_messages == null) {
			m_messages=new ArrayList();
		}

		// check for a duplicate
		for(int i=0;i<m_messages.size();i++) {
			ItemReference ref=(ItemReference)m_messages.get(i);
			
			if (ref.getPickName().equals(pickName) &&
				ref.getMessage().equals(message)) {
				return;
			}
		}

		m_messages.add(new ItemReference(pickName, m_name,
										 m_messageType, message));
	}

	/**
	 * Unlike addMessage, hints are not de-duplicated. The pick name must be a domain member, since
	 * its position is looked up in m_domainMap first.
	 */
	private void addHint(String pickName, String message) {
		Integer member=(Integer)m_domainMap.get(pickName);
		IItemBean item=getItem(member.intValue());

		if (m_hints == null ){
			m_hints=new ArrayList();
		}

		m_hints.add(new ItemReference(pickName,m_name,m_messageType,message));
	}

	private void removeHint(String pickName) {
		if (m_hints != null) {
			// Walks backwards so removing an entry does not shift the entries still to be visited;
			// names match case-insensitively and every match is removed.
			for(int i=m_hints.size()-1;i>=0;i--) {
				ItemReference r=(ItemReference)m_hints.get(i);

				if (r.getPickName().equalsIgnoreCase(pickName)) {
					m_hints.remove(i);
				}
			}
		}
	}
										
	/**
	 * A pick set is valid when it lies entirely inside at least one inclusion row: removing the
	 * row's bits must leave nothing. For example picks 0100 against row 0110 leave 0000 and are
	 * valid, while picks 1100 leave 1000 and need another row.
	 */
	private boolean isValidSelection(BitSet pickSet) {
		boolean ret=false;

		if (m_inclusionMatrix == null) {
			ret=true;
		} else {
			for(int i=0;i<m_inclusionMatrix.size() && !ret;i++) {
				BitSet row=(BitSet)m_inclusionMatrix.get(i);
				BitSet currentPicks=(BitSet)pickSet.clone();

				currentPicks.andNot(row);
				if (getBitCount(currentPicks) == 0) {
					ret=true;
				}
			}
		}

		return ret;
	}

	/**
	 * Walks the table one option class at a time, jumping from the start of a group to one past
	 * its last sibling. Single-select groups contribute only the row's bits inside them; any
	 * multi-select group pulls in the whole row.
	 */
	private BitSet buildExclusionsMask(BitSet exclusionRow, BitSet picks) {
		BitSet ret=new BitSet(m_size);
		
		for(int start=0;start<m_size;) {
			IOptionClassBean parent=getParentItem(start);
			BitSet siblings=getSiblingMask(start);
			int end=lastBit(siblings);

			if (getIsSingleSelect(parent)) {
				siblings.and(exclusionRow);
				if (getBitCount(siblings) != 0) {
					ret.or(siblings);
				}
			} else {
				ret.or(exclusionRow);
			}

			start=end+1;
		}

		return ret;
	}

	/**
	 * Recursively splits a row so each single-select option class keeps at most one of its bits,
	 * producing one output row per combination while multi-select groups are copied unchanged.
	 * With two single-select groups at bits 0-1 and 2-3, row 1111 becomes 1010, 1001, 0110 and
	 * 0101. A group where the row has no bits passes through as is.
	 */
	private void expand(ArrayList rows, BitSet row, int begin) {
		if (begin < m_size) {
			IOptionClassBean parent=getParentItem(begin);
			BitSet mask=new BitSet(m_size);
			BitSet siblings=getSiblingMask(begin);
			int end=lastBit(siblings);
			int start=begin;

			if (getIsSingleSelect(parent)) {
				BitSet split=(BitSet)row.clone();
				int count=0;
				
				// The group's bits are cleared first so that exactly one of them is set for each
				// branch below.
				split.clear(start,end+1);

				for(int i=start;i<=end;i++) {
					if (row.get(i)) {
						split.set(i);
						expand(rows,split,end+1);
						split.clear(i);
						count++;
					}
				}

				if (count == 0) {
					expand(rows,row,end+1);
				}
			} else {
				expand(rows,row,end+1);
			}
		} else {
			// The row is cloned because callers keep setting and clearing bits in the same BitSet
			// after this call returns.
			rows.add(row.clone());
		}
	}

	/**
	 * Returns null for a null row list, keeping the meaning of no exclusion rule; otherwise every
	 * input row is replaced by its expansion.
	 */
	private ArrayList expand(ArrayList rows) {
		ArrayList ret=null;

		if (rows != null) {
			ret=new ArrayList();
			log.debug("Expanding exclusion matrix start");
			for(int i=0;i<rows.size();i++) {
				BitSet row=(BitSet)rows.get(i);

				log.debug("    "+dump(row));
				expand(ret,row,0);
			}

			log.debug("  transformed into");
			for(int i=0;i<ret.size();i++) {
				BitSet row=(BitSet)ret.get(i);

				log.debug("    "+dump(row));
			}
			log.debug("done.");
		}

		return ret;
	}

	/**
	 * Picks are in conflict as soon as they contain every bit of one exclusion mask, checked by
	 * comparing the mask's cardinality with that of its intersection with the picks; a mask with
	 * no bits therefore matches any picks.
	 */
	private boolean isInvalidSelection(BitSet pickSet) {
		boolean ret=false;
		
		if (m_exclusionMatrix != null) {
			for(int i=0;i<m_exclusionMatrix.size() && !ret;i++) {
				BitSet exrow=(BitSet)m_exclusionMatrix.get(i);
				BitSet row=buildExclusionsMask(exrow, pickSet);
				BitSet currentPicks=(BitSet)pickSet.clone();
				int pickCount=0;
				int rowCount=0;

				currentPicks.and(row);
				rowCount=getBitCount(row);
				pickCount=getBitCount(currentPicks);

				if (rowCount == pickCount) {
					return true;
				}
			}
		}

		return ret;
	}

	/**
	 * Joins with commas the descriptions of every picked member except the one at position pick;
	 * returns null when there is no other pick with an item.
	 */
	private String computePickErrors(BitSet picks, int pick) {
		String ret=null;

		for(int i=0;i<m_size;i++) {
			if (pick != i && picks.get(i)) {
				String pickName=(String)m_domain.get(i);
				IItemBean item=getItem(pickName);
				
				if (item != null) {
					if (ret == null) {
						ret=item.getDescription();
					} else {
						ret=ret+", "+item.getDescription();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Same walk as computePickErrors but over all picks, formatting each as name, dash,
	 * description.
	 */
	private String buildNamesList(BitSet picks) {
		String ret=null;

		for(int i=0;i<m_size;i++) {
			if (picks.get(i)) {
				String pickName=(String)m_domain.get(i);
				IItemBean item=getItem(pickName);
				
				if (item != null) {
					if (ret == null) {
						ret=item.getName()+" - "+item.getDescription();
					} else {
						ret=ret+", "+item.getName()+" - "+item.getDescription();
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Tries each unpicked member as if it were picked, first removing whatever it would displace
	 * in a single-select group. For tables that produce messages, a member whose tentative
	 * selection falls outside every inclusion row gets a hint naming the other picks; for message
	 * type 0 tables with at least one pick, a member whose tentative selection still fits a row
	 * gets such a hint when other picks remain.
	 */
	private void doLookAhead(BitSet picks) {
		boolean currentPicksAreValid=true;

		if (isValidSelection(picks) && !isInvalidSelection(picks)) {
			currentPicksAreValid=true;
		} else {
			currentPicksAreValid=false;
		}

		for(int i=0;i<m_size;i++) {
			if (!picks.get(i)) {
				BitSet siblings=getExclusivePickMask(i);
				BitSet tempPicks=(BitSet)picks.clone();

				tempPicks.andNot(siblings);
				tempPicks.set(i);

				if (m_messageType>0 && !isValidSelection(tempPicks)) {
					String pickErrors=computePickErrors(tempPicks,i);
					addHint((String)m_domain.get(i),m_message+" ["+pickErrors+"]");
				} else if (getBitCount(picks) > 0 && m_messageType==0 && isValidSelection(tempPicks)) {
					String pickErrors=computePickErrors(tempPicks,i);

					if (pickErrors != null) {
						addHint((String)m_domain.get(i),m_message+" ["+pickErrors+"]");
					}
				}
			}
		}
		
		// deal with generating look ahead hints.  Basically, I need to spin through
		// all the items in the constraint table and determine which ones the current
		// selection is incompatible with.  Then I need to generate hint messages for
		// those items.
	}

	/**
	 * Stores a clone of picks unless the list already holds the same set or a superset of it,
	 * since a set contained in a stored recommendation adds nothing new; the clone keeps the
	 * caller's later changes out of the list.
	 */
	private void addPicks(PrioritizedBitSetArray pickSubsets, BitSet picks) {
		boolean found=false;

		// check if this is already in the list
		for(int i=0;i<pickSubsets.size();i++) {
			BitSet contents=(BitSet)pickSubsets.get(i);
			if (contents.equals(picks)) {
				found=true;
			}
		}

		if (!found) {
			boolean addit=true;

			// check to see if this is a subset of a current memory
			for(int i=0;i<pickSubsets.size() && addit;i++) {
				BitSet b1=(BitSet)pickSubsets.get(i);
				BitSet orTest=(BitSet)picks.clone();

				orTest.or(b1);
				  if (orTest.equals(b1) || getBitCount(orTest) == 0) {
					  addit=false;
				  }
			}

			if (addit) {
				pickSubsets.insert(picks.clone());
			}
		}
	}
	
	/**
	 * Finds the first exclusion row fully covered by picks and tries removing that row's bits
	 * other than member one at a time. If the picks are still in conflict the search recurses on
	 * the smaller set; otherwise the reduced set, limited to itemsOfInterest, is recorded. Each
	 * removed bit is set again before the next is tried, so every attempt in one call starts from
	 * the same picks. Only reached after isInvalidSelection has found a conflict, so the exclusion
	 * matrix is not null here.
	 */
	private void findValidSubsets(int member, BitSet picks, PrioritizedBitSetArray pickSubsets, BitSet itemsOfInterest) {
		boolean found=false;
		
		for(int i=0;i<m_exclusionMatrix.size() && !found;i++) {
			BitSet row=(BitSet)m_exclusionMatrix.get(i);
			BitSet currentPicks=(BitSet)picks.clone();
			int pickCount=0;
			int rowCount=0;

			currentPicks.and(row);
			rowCount=getBitCount(row);
			pickCount=getBitCount(currentPicks);

			if (rowCount == pickCount) {
				BitSet newPicks=(BitSet)picks.clone();

				for(int j=0;j<m_size;j++) {
					if (row.get(j) && j != member) {
						newPicks.clear(j);

						if (isInvalidSelection(newPicks)) {
							findValidSubsets(member,newPicks,pickSubsets,itemsOfInterest);
						} else {
							BitSet addSet=(BitSet)newPicks.clone();

							addSet.and(itemsOfInterest);
							addPicks(pickSubsets,addSet);
						}
						
						newPicks.set(j);
					}
				}
				
				found=true;
			}
		}
	}

	private void buildItemNames(IListType list,BitSet recommendations) {
		// BitSet.size is the allocated capacity rather than m_size, but only set bits are looked
		// up, so just members present in the mask are named.
		for(int i=0;i<recommendations.size();i++) {
			if (recommendations.get(i)) {
				IItemBean item=getItem(i);

				list.addListValue(item.getFullName());
			}
		}
	}

	/**
	 * Interest covers each pick plus every member it could be swapped with in its single-select
	 * group, so recommendations can keep alternatives to the current picks.
	 */
	private BitSet buildInterestMask(BitSet picks) {
		BitSet ret=(BitSet)picks.clone();

		for(int i=0;i<m_size;i++) {
			if (picks.get(i)) {
			    ret.or(getExclusivePickMask(i));
			}
		}

		return ret;
	}

	/**
	 * Walks the option classes from position on and, for each single-select group, branches once
	 * per member that is both in picks and entitled, leaving only that member in the group. A
	 * group with no such member is kept as it is. Each finished combination is offered to
	 * addPicks.
	 */
	private void expandSubsets(BitSet picks,PrioritizedBitSetArray subPickList,int position, BitSet entitledItems) {
		BitSet newPicks=(BitSet)picks.clone();
		
		if (position < m_size) {
			IOptionClassBean parent=getParentItem(position);
			BitSet siblings=getSiblingMask(position);
			int end=lastBit(siblings)+1;

			if (getIsSingleSelect(parent)) {
				BitSet expandPicks=(BitSet)picks.clone();
				int found=0;

				expandPicks.andNot(siblings);
				                   
				// spin through and make members of this branching subbrach
				for(int i=position;i<end;i++) {
						if (entitledItems.get(i) && picks.get(i)) {
						expandPicks.set(i);
						expandSubsets(expandPicks,subPickList,end,entitledItems);
						expandPicks.clear(i);
						found++;
					}
				}

				if (found == 0) {
					expandSubsets(picks,subPickList,end,entitledItems);
				}
			} else {
				expandSubsets(picks,subPickList,end,entitledItems);
			}
		} else {
			addPicks(subPickList, picks);
		}
	}
	
	/**
	 * Used when the table has no inclusion rows: builds candidate rows group by group, and groups
	 * holding no pick add no bits. In a single-select group member is chosen if it belongs there;
	 * otherwise the row may leave the group empty when the option class is not required, or take
	 * any viewable, entitled member within its date window. Each pick in a multi-select group is
	 * independently kept or dropped. Completed rows that are not in conflict are added once.
	 */
	private void buildValidRows(int currentIndex, int member, BitSet picks, PrioritizedBitSetArray pickSubsets, BitSet currentRow) {
		if (currentRow == null) {
			currentRow=new BitSet(m_size);
		}

		if (currentIndex < m_size) {
			BitSet siblings=getSiblingMask(currentIndex);
			BitSet check=getSiblingMask(currentIndex);
			int end=lastBit(siblings);
			
			check.and(picks);

			if (getBitCount(check) > 0) {
				// need to check if I'm in an OC that is a multiple select
				IOptionClassBean parent=getParentItem(currentIndex);

				if (parent != null && getIsSingleSelect(parent)) {
					if (member >= currentIndex && member <= end) {
						currentRow.set(member);
						buildValidRows(end+1,member,picks,pickSubsets,currentRow);
					} else {
						// This check uses the system clock, not the request's curtime attribute
						// read by getEntitledMask.
						long curtime=System.currentTimeMillis();
						if (!parent.getIsRequired()) {
							buildValidRows(end+1,member,picks,pickSubsets,currentRow);
						}
						for(int i=currentIndex;i<=end;i++) {
							IItemBean item=getItem(i);
							try {
							if (item.getIsViewable() && item.getEntitlement() &&
								item.getStartDate()<curtime &&
								(item.getEndDate() == 0L || item.getEndDate()>curtime)) {
								currentRow.set(i);
								buildValidRows(end+1,member,picks,pickSubsets,currentRow);
								currentRow.clear(i);
							}
							} catch(SelnoliaException ce) {}
							 }
					}
				} else {
					// if the OC isn't a single select, then we include
					// any pick within the OC as being "currentRow"
					int foundOne=-1;

					for(int i=currentIndex;i<=end && foundOne<0;i++) {
						if (picks.get(i)) {
							foundOne=i;
						}
					}

					if (foundOne >= 0) {
						currentRow.set(foundOne);
						// Continuing from the next position keeps the recursion in the same group,
						// so the group's following pick is branched on in turn before moving past
						// end.
						buildValidRows(foundOne+1,member,picks,pickSubsets,currentRow);
						currentRow.clear(foundOne);
						buildValidRows(foundOne+1,member,picks,pickSubsets,currentRow);
					} else {
						buildValidRows(end+1,member,picks,pickSubsets,currentRow);
					}

				}
			} else {
				buildValidRows(end+1,member,picks,pickSubsets,currentRow);
			}
		} else {
			// check to see if this is an invalid selection
			if (!isInvalidSelection(currentRow)) {
				// better check if this member is already in the list
				boolean found=false;

				for(int i=0;i<pickSubsets.size() && !found;i++) {
					BitSet test=(BitSet)pickSubsets.get(i);

					if (test.equals(currentRow)) {
						found=true;
					}
				}

				if (!found) {
					pickSubsets.add(currentRow.clone());
				}
			}
		}
	}
	
	/**
	 * For each inclusion row containing member, if the row's overlap with the current picks is
	 * conflict-free, the row limited to itemsOfInterest is expanded into single-select variants;
	 * otherwise conflicting bits are removed from the full row by findValidSubsets. Without an
	 * inclusion matrix the candidates are enumerated from the picks instead.
	 */
	private PrioritizedBitSetArray buildValidRows(int member, BitSet picks, BitSet itemsOfInterest) {
		PrioritizedBitSetArray pickSubsets=new PrioritizedBitSetArray(picks);
		BitSet entitledItems=getEntitledMask();

		if (m_inclusionMatrix != null) {
			for(int i=0;i<m_inclusionMatrix.size();i++) {
				BitSet incItem=(BitSet)m_inclusionMatrix.get(i);
			
				if (incItem.get(member)) {
					// before switching over into the 'expand additional picks'
					// lane, I better make sure the item I'm about to use for
					// valid picks isn't in conflict with the current picks
					BitSet copy=(BitSet)incItem.clone();
					copy.and(picks);
					
					if (!isInvalidSelection(copy)) {
						BitSet addSet=(BitSet)incItem.clone();

						addSet.and(itemsOfInterest);
						expandSubsets(addSet,pickSubsets,0,entitledItems);
					} else {
						findValidSubsets(member,incItem,pickSubsets,itemsOfInterest);
					}						
				}
			}
		} else {
			buildValidRows(0, member, picks, pickSubsets, null);
		}

		return pickSubsets;
	}

	/**
	 * Replaces the member item's recommendation properties with a new set: a count, a resolvable
	 * flag, one list of full names per recommendation and a list naming the current picks. The
	 * previous count is read before anything is removed so every indexed property from the last
	 * run can be deleted. Any exception stops the update silently, leaving the properties set up
	 * to that point.
	 */
	private void attachRecommendations(int member, ArrayList recommendations, BitSet picks) {
	    IItemBean constraintItem = getItem(member);
	    
	    try {
		Integer count = constraintItem.getIntegerProperty("_recommendationCount");
		ConfigProperty countProperty=new ConfigProperty("_recommendationCount",new Integer(recommendations.size()),3);
		ConfigProperty resolvableProperty=new ConfigProperty("_resolvableConstraint","yes",0);
		ConfigProperty propRecommendation=null;
		IListType domainList=null;
		ConfigProperty domainProperty=null;
		
		constraintItem.getProperties().remove("_recommendationCount");
		constraintItem.getProperties().remove("_resolvableConstraint");
		constraintItem.getProperties().remove("_recommendationDomain");

		if (count != null && count.intValue()>0) {
			for(int i=0;i<count.intValue();i++) {
				constraintItem.getProperties().remove("_recommendation["+i+"]");
			}
		}

		countProperty.setTransient();
		constraintItem.set(countProperty);
		resolvableProperty.setTransient();
		constraintItem.set(resolvableProperty);
		
		for(int i=0;i<recommendations.size();i++) {
		    BitSet currentRecommendation=(BitSet)recommendations.get(i);
		    IListType pickIdList=(IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");
		    propRecommendation=new ConfigProperty("_recommendation["+i+"]",pickIdList,2);

		    pickIdList.setListName("_recommendation["+i+"]");
		    buildItemNames(pickIdList,currentRecommendation);
		    propRecommendation.setTransient();
		    constraintItem.set(propRecommendation);
		}

		domainList=(IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");
		domainProperty=new ConfigProperty("_recommendationDomain",domainList,2);

		domainList.setListName("_recommendationDomain");
		buildItemNames(domainList,picks);
		domainProperty.setTransient();
		constraintItem.set(domainProperty);
	    } catch(Exception e) {}
	}
	
	/**
	 * Keeps only candidate sets that still include member, since recommendations for it must not
	 * drop it.
	 */
	private ArrayList filterSubsets(int member, PrioritizedBitSetArray subPickList) {
		ArrayList ret=new ArrayList();

		for(int i=0;i<subPickList.size();i++) {
			BitSet b=(BitSet)subPickList.get(i);

			if (b.get(member)) {
				ret.add(b);
			}
		}

		return ret;
	}
	   
	/**
	 * With an inclusion matrix, a valid pick set only yields look-ahead hints; an invalid one
	 * either records a message on each pick's option class and a hint per pick, each counted as an
	 * error, or falls back to look-ahead for message type 0. A message type 0 table with only
	 * exclusion rows first puts an empty hint on every member, which applyExclusionsMatrix may
	 * then remove.
	 */
	private int applyInclusionsMatrix(BitSet picks) {
		int errorCount=0;
		BitSet hilite=new BitSet(m_size);

		if (m_inclusionMatrix != null) {
			if (isValidSelection(picks)) {
				doLookAhead(picks);
			} else {
				// check to see if this rule generates MESSAGES
				if (m_messageType>0) {
					String pickErrors=buildNamesList(picks);
					BitSet errors=null;

					for(int i=0;i<m_size;i++) {
						if (picks.get(i)) {
							addMessage(getParentItem(i).getFullName(),m_message);
							addHint((String)m_domain.get(i), pickErrors);
							errorCount++;
						}
					}
				} else {
					doLookAhead(picks);
				}
			}
		} else if (m_messageType == 0 && m_exclusionMatrix != null && m_exclusionMatrix.size()>0){
			for(int i=0;i<m_size;i++) {
				addHint((String)m_domain.get(i),"");
			}
		}

		return errorCount;
	}
	
	/**
	 * For each exclusion row: if every member is picked, message-producing tables report the
	 * conflict on each picked member and count one error per member, while type 0 tables drop
	 * those members' hints. If all but one member are picked, the missing member would complete
	 * the conflict; with row A,B,C and picks A,B, C gets a hint listing A and B, or loses its hint
	 * for type 0. Rows are used as stored, not through buildExclusionsMask.
	 */
	private int applyExclusionsMatrix(BitSet picks) {
		int errorCount=0;

		if (m_exclusionMatrix != null) {
			for(int i=0;i<m_exclusionMatrix.size();i++) {
				BitSet row=(BitSet)m_exclusionMatrix.get(i);
				BitSet currentPicks=(BitSet)picks.clone();
				int pickCount=0;
				int rowCount=0;

				currentPicks.and(row);
				rowCount=getBitCount(row);
				pickCount=getBitCount(currentPicks);
				
				if (rowCount == pickCount) {
					for(int j=0;j<m_size;j++) {
						if (currentPicks.get(j)) {
							if (m_messageType>0) {
							    String pickErrors=buildNamesList(picks);
								addMessage(getParentItem(j).getFullName(),m_message+" ["+pickErrors+"]");
								addHint((String)m_domain.get(j),pickErrors);
								errorCount++;
							} else {
								removeHint((String)m_domain.get(j));
							}
						}
					}
				} else if (pickCount+1 == rowCount) {
					for(int j=0;j<m_size;j++) {
						if (!currentPicks.get(j) && row.get(j)) {
							String pickErrors=buildNamesList(currentPicks);

							if (m_messageType>0) {
								addHint((String)m_domain.get(j),pickErrors);
							} else {
								removeHint((String)m_domain.get(j));
							}
						}
					}
				}
			}
		}

		return errorCount;
	}

	/**
	 * Names not in this table are ignored and repeated names set the same bit once.
	 */
	private BitSet buildPicks(ArrayList pickedItems) {
		BitSet ret=new BitSet(m_size);

		for(int i=0;i<pickedItems.size();i++) {
			int index=0;
			String name=(String)pickedItems.get(i);

			if ((index=getConstraintIndex(name))>=0 && index<m_size) {
				ret.set(index);
			}
		}

		return ret;
	}
	
	/**
	 * Messages and hints are reset first so they reflect only this call; inclusions run before
	 * exclusions so hints placed by the inclusion step can be removed by the exclusion step.
	 * Returns the sum of both error counts.
	 */
	public int perform(ArrayList pickedItems) {
		BitSet picks=buildPicks(pickedItems);
		BitSet results=null;
		ArrayList ret=null;
		long time=System.currentTimeMillis();
		int errorCount=0;

		m_messages=null;
		m_hints=null;

		log.debug("Performing constraints '"+m_name+"' begin");
		log.debug("  appplying inclusions");
		errorCount=applyInclusionsMatrix(picks);
		log.debug("  appplying exclusions");
		errorCount+=applyExclusionsMatrix(picks);

		time=System.currentTimeMillis()-time;

		log.debug("Performing constraints '"+m_name+"' done.  [took="+time+"]");

		return errorCount;
	}

	// there are 2 facets to resolution, the first set is those
	// that help identify WHY the selections don't work.  These are listed
	// in addHint and resolvableConstraint.  The second is the actual
	// resolution picks
	public void resolve(ArrayList pickedItems, String name) {
	    // Nothing happens when name is not a table member. Recommendations are built only when the
	    // member's item has a constraint type no greater than this table's message type.
	    int index=getConstraintIndex(name);
	    long time=System.currentTimeMillis();
	    BitSet picks=null;
	    
	    if (index >= 0) {
		log.debug("Resolving '"+m_name+"' begin");
		picks=buildPicks(pickedItems);
		IItemBean constraintItem = getItem(index);

		if (constraintItem != null &&
		    constraintItem.getConstraintType() <= m_messageType) {
		    PrioritizedBitSetArray validRows=null;
		    ArrayList releventRecommendations=null;
		    BitSet itemsOfInterest=buildInterestMask(picks);
		    		
		    validRows=buildValidRows(index,picks,itemsOfInterest);
		    log.debug("    "+index+" validRows="+dump(validRows));
		    releventRecommendations=filterSubsets(index,validRows);
		    log.debug("    "+index+" filteredRows="+dump(releventRecommendations));
		    attachRecommendations(index,releventRecommendations,picks);
		}
		
		time=System.currentTimeMillis()-time;
		log.debug("Resolving '"+m_name+"' done.  [took="+time+"]");
	    }
	}
	
	public ArrayList getMessages() {
		return m_messages;
	}

	public ArrayList getHints() {
		return m_hints;
	}

	/**
	 * One row per line inside braces, each in the dump(BitSet) form.
	 */
	private String dump(List pickList) {
		StringBuffer output=new StringBuffer("{\n");

		for(int i=0;i<pickList.size();i++) {
		    BitSet b1=(BitSet)pickList.get(i);
		    output.append("    ").append(dump(b1)).append("\n");
		}

		output.append("}");

		return output.toString();
	}

	/**
	 * Renders positions 0 to m_size-1 left to right, so bits 1 and 3 of a four-member table print
	 * as 0101.
	 */
	private String dump(BitSet b1) {
		StringBuffer ret=new StringBuffer();
		
		for(int i=0;i<m_size;i++) {
			if (b1.get(i)) {
				ret.append("1");
			} else {
				ret.append("0");
			}
		}

		return ret.toString();
	}

	/**
	 * Returns the highest set position below m_size, or -1 for an empty mask.
	 */
	private int lastBit(BitSet mask) {
		int ret=-1;

		for(int i=m_size-1;i>=0&&ret<0;i--) {
			if (mask.get(i)) {
				ret=i;
			}
		}

		return ret;
	}

	/**
	 * Returns the lowest set position at or after start, or m_size when there is none.
	 */
	private int firstBit(BitSet mask, int start) {
		int ret=-1;

		for(int i=start;i<m_size&&ret<0;i++) {
			if (mask.get(i)) {
				ret=i;
			}
		}

		if (ret<0) {
			ret=m_size;
		}
		
		return ret;
	}
}
