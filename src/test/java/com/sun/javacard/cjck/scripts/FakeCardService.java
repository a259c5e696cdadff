/*
 * Fakes CJCKCardService with a dynamic proxy. sendAPDU takes the next canned response from a
 * queue, every call is logged as text in calls, and other methods answer with fixed values.
 */
package com.sun.javacard.cjck.scripts;

import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CommandAPDU;
import com.sun.javacard.cjck.userinterface.ResponseAPDU;
import com.sun.tck.me.utils.Utils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** A card service for tests: answers the APDUs with the given responses and records the calls. */
public class FakeCardService {

    public final List<String> calls = new ArrayList<>();
    private final LinkedList<String> responses = new LinkedList<>();

    /**
     * Responses are hex strings such as "AB 6102", parsed one per APDU. Once the queue is empty,
     * removeFirst throws NoSuchElementException.
     */
    public FakeCardService(String... responses) {
        this.responses.addAll(List.of(responses));
    }

    public CJCKCardService create() {
        return (CJCKCardService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CJCKCardService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendAPDU")) {
                        calls.add("APDU " + Utils.canonize(((CommandAPDU) args[0]).getBytes()));
                        return new ResponseAPDU(Utils.parse(responses.removeFirst()));
                    }
                    // installCAPFile also records its second argument, the CAP file path, so tests
                    // can check which file was installed.
                    calls.add(method.getName() + (method.getName().equals("installCAPFile") ? " " + args[1] : ""));
                    // the card also serves as its contactless interface
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getName().equals("getCommunicationService") ? proxy : null;
                });
    }
}
