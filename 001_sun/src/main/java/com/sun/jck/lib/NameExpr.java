/*
 * Evaluates a name by looking it up in the test environment and joining the resulting values into
 * one string. It raises Fault when the name is undefined or the lookup fails.
 */
package com.sun.jck.lib;

import com.sun.javatest.TestEnvironment;
import com.sun.javatest.util.StringArray;

/**
 * A symbol table lookup expression.
 */
class NameExpr extends Expr
{
    NameExpr(String n)
    {
        key = n;
    }

    public String eval(TestEnvironment e) throws Fault
    {
        try
        {
            // A null environment is treated the same as an undefined name.
            String[] v = (e == null? null : e.lookup(key));

            if (v == null)
                throw new Fault(I18n.getString("name.not.defined", key));

            return StringArray.join(v);
        }
        catch (TestEnvironment.Fault ex)
        {
            throw new Fault(I18n.getString("value.lookup.error", key));
        }
    }

    int precedence()
    {
        return 6;
    }

    public String toString()
    {
        return key;
    }

    private String key;
}
