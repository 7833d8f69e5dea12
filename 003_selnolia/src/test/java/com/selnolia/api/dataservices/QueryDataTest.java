/*
 * Checks that a QueryData built from a Query with one field and a sort field survives Java
 * serialization, as a session would store it, and comes back with its field key, value and sort
 * field.
 */
package com.selnolia.api.dataservices;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.junit.Test;

public class QueryDataTest {

    @Test
    public void aQueryWithFieldsIsStoredAndReadBackAsASessionDoes() throws Exception {
        Vector fields = new Vector();
        fields.add(new QueryField("Name", DsQueryOperators.EQUALS, "Alpha"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new QueryData(new Query(fields, "Name", true)));
        out.close();
        QueryData back = (QueryData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The one field added comes back first, at index 0, and must still be a QueryField.
        QueryField field = (QueryField) back.getQueryFields().get(0);
        assertEquals("Name", field.getKey());
        assertEquals("Alpha", field.getValue());
        assertEquals("Name", back.getSortBy());
    }
}
