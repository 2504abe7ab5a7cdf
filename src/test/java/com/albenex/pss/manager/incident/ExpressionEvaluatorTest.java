/*
 * Builds a one-field holder whose value is the text "10" and an expression comparing that field
 * with the number 5, then evaluates it.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** In-memory evaluation of a filter expression on one item. */
class ExpressionEvaluatorTest {

    /** A numeric field's value arrives as text; ordering against a number compares the numbers. */
    @Test
    void numericFieldIsOrderedAsNumber() {
        // Empty anonymous subclass: only its identity matters, as the key in the holder's property
        // map.
        CustomField field = new CustomTextField() { };
        CustomFieldHolder holder = new CustomFieldHolder() {
            // getProperties carries the only data; the other members return null or false.
            public Map<CustomField, Variant> getProperties() { return Map.of(field, Variant.text("10")); }
            public Variant getDerivedValue(CustomField f) { return null; }
            public Date getCfDeletionTimeStamp() { return null; }
            public boolean isRestricted() { return false; }
            public PssUserOrGroup getOwner() { return null; }
        };
        // One position spanning the whole 7-character source is shared by every node.
        ExpressionSourcePosition at = new ExpressionSourcePosition("[n] > 5", 0, 7);
        Expression e = new BinaryExpression(BinaryExpression.Operator.GREATER, new IdentifierExpression(field, null, at),
                new LiteralNumberExpression(5, at), at);
        // Compared as text, "10" > "5" is false because '1' < '5', so TRUE shows a numeric
        // comparison.
        assertEquals(Boolean.TRUE, new ExpressionEvaluator(holder, null).evaluate(e));
    }
}
