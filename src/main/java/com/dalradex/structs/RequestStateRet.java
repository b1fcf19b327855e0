/*
 * Result holder whose result starts null and reason empty, so an unset result can be told apart
 * from an empty one.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class RequestStateRet implements Serializable {

    private static final long serialVersionUID = 5392131623677284290L;

    public String result = null;
    public String reason = "";

    public RequestStateRet(){}
}
