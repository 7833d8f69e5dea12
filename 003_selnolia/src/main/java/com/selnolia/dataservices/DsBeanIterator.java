/*
 * Walks the owner's Vector of DsBean objects, skipping beans marked deleted or erased. m_index is
 * a cursor sitting just after the last bean returned, and m_numFound counts the visible beans
 * passed so far; with the owner's delete count they decide hasNext and nextIndex. remove and erase
 * mark the current bean and adjust the owner's delete count, while prune takes it out of the
 * Vector.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IDataBeanIterator;

import java.util.Vector;

public class DsBeanIterator implements IDataBeanIterator {
 
 private int           m_index = 0;
 private DsListBean    m_owner;
 private Vector        m_list;
 private int           m_numFound = 0;  // how many data objects found so far

 public DsBeanIterator(DsListBean owner) {
  m_owner = owner;
  m_list = owner.getVector();
  m_index = 0;
 }

 /**
  * Example: 5 beans with delete count 1 give 4 valid; after four next calls this is false even if
  * m_index is still below 5.
  */
 public boolean hasNext() {
  if (m_numFound < getNumValidChildren() && m_index < getNumChildren())
   return true;
  else
   return false;
 }

 public Object next() {
  DsBean bean;
  while (m_index < getNumChildren()) {
   bean = (DsBean)m_list.elementAt(m_index);
   if (!bean.isDeleted() && !bean.isErased()) {
    m_index++;
    m_numFound++;
    return bean;
   }
   m_index++;
  }
  return null;
 }

 public Object last() {
  DsBean bean;
  m_numFound = getNumValidChildren();
  m_index = getNumChildren();

  while (m_index > 0) {
   bean = (DsBean)m_list.elementAt(m_index-1);
   if (!bean.isDeleted() && !bean.isErased()) {
    return bean;
   }
   m_index--;
  }
  return null;
 }

 public int getNumValidChildren() {
  return m_list.size()-m_owner.getDeleteCount();
 }

 public int getNumChildren() {
  return m_list.size();
 }

 /**
  * Acts on the bean at m_index-1, the one last returned; an inserted bean steps the cursor back
  * instead of raising the owner's delete count, and errors such as a cursor at 0 are only printed.
  */
 public void remove() {
  try {
   DsBean bean = (DsBean)m_list.elementAt(m_index-1);
   if (bean.isInserted()) {
    m_index--;
   }
   else {
    m_owner.incrementDeleteCount();
   }
   m_numFound--;
   bean.delete();
  } catch (Exception e) {
   e.printStackTrace();
 }
  }

 public void erase() {
  try {
   DsBean bean = (DsBean)m_list.elementAt(m_index-1);
   if (bean.isInserted()) {
    m_index--;
   }
   else {
    m_owner.incrementDeleteCount();
   }
   m_numFound--;
   bean.erase();
    }
   catch (Exception e) {
    e.printStackTrace();
   }
  }

 public void prune() {
  DsBean bean;
  try {
   bean = (DsBean)m_list.elementAt(m_index-1);
   m_list.removeElementAt(m_index-1);
   m_index--;
   // A marked bean was counted in the delete count and an unmarked one in m_numFound, so exactly
   // one of the two drops.
   if (bean.isDeleted() || bean.isErased()) {
    m_owner.decrementDeleteCount();
   }
   else {
    m_numFound--;
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * Inserts at the cursor without moving m_index or m_numFound, so the following next returns the
  * added object unless it is marked.
  */
 public void add(Object o) {
  m_list.add(m_index, o);
 }

 public Object previous() {
  DsBean bean;

  if (m_index < 0)
   return null;

  while (m_index > 0) {
   bean = (DsBean)m_list.elementAt(m_index-1);
   if (!bean.isDeleted() && !bean.isErased()) {
    m_index--;
    m_numFound--;
    return bean;
   }
   m_index--;
  }
  return null;
 }

 public int previousIndex() {
  if (m_index == 0)
   return -1;
  return m_index - 1;
 }

 /**
  * Depends only on m_numFound, so it stays false before the first next even after last has moved
  * the cursor.
  */
 public boolean hasPrevious() {
  if (m_numFound == 0)
   return false;
  return true;
 }

 public int nextIndex() {
  if (m_numFound < getNumValidChildren())
   return m_index;
  else
   return getNumChildren();
 }

 public void set(Object o) {
  m_list.set(m_index-1, o);
 }
 
}
