/*
 * Drives an XSLT transformation under its JDWP debug agent, using the JDK's JDI connectors on the
 * test thread as the debugger. transform runs the stylesheet on a daemon thread, or the oraxsl
 * test uses a child process, with a system property that carries the debug options. The test then
 * connects by listening (listen, then accept) or, in server mode, by attaching. await and awaitEnd
 * take event sets from the VM's queue and resume those they do not want, so the target never stays
 * suspended by accident. Most tests compare the debugged output with a plain run or check for the
 * last item, to show that stopping does not change the result.
 */
package oracle.xdo11g.jdwp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InternalException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XSLT debugger with the JDK's own JDWP client (JDI) as the debugger host, on localhost.
 */
class JDWPTest {

    /**
     * Holds the comma-separated debug options, such as port=, server=y and suspend=false; the
     * property is cleared after every test so later runs in this JVM are not debugged.
     */
    static final String PROP = "oracle.xdo11g.xslt.jdwp";
    static final String XML = "<items><item>a</item><item>b</item><item>c</item></items>";
    /**
     * Stylesheet lines are what the tests break and step on: 3 declares total, 5 declares n, 7 is
     * count, 8 is for-each and 9 is the v element; the trailing empty string adds a final newline.
     */
    static final String XSL = String.join("\n",
        "<?xml version=\"1.0\"?>",
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">",
        "  <xsl:variable name=\"total\" select=\"count(/items/item)\"/>",
        "  <xsl:template match=\"/\">",
        "    <xsl:variable name=\"n\" select=\"count(items/item)\"/>",
        "    <out>",
        "      <count><xsl:value-of select=\"$n\"/></count>",
        "      <xsl:for-each select=\"items/item\">",
        "        <v><xsl:value-of select=\".\"/></v>",   // line 9
        "      </xsl:for-each>",
        "    </out>",
        "  </xsl:template>",
        "</xsl:stylesheet>", "");
    /**
     * Milliseconds; used for thread joins, event queue waits, the listening timeout and the attach
     * retry.
     */
    static final int TIMEOUT = 20000;

    @TempDir Path dir;
    Thread run;
    /**
     * Written by the worker thread and read by the test thread after the join.
     */
    volatile Throwable failure;

    @BeforeEach
    void files() throws Exception {
        Files.writeString(dir.resolve("data.xml"), XML);
        Files.writeString(dir.resolve("test.xsl"), XSL);
    }

    @AfterEach
    void clear() {
        System.clearProperty(PROP);
    }

    /** Starts the transformation of data into out through the API, with the debug property. */
    void transform(String prop, String data, String out, OutputStream err) {
        // A null option leaves the property unset, which gives a plain run without the debugger.
        if (prop != null)
            System.setProperty(PROP, prop);
        // The run has its own thread because, with debugging on, it can be held at the VM start or
        // at a breakpoint until the test thread resumes it.
        run = new Thread(() -> {
            try (OutputStream os = Files.newOutputStream(dir.resolve(out))) {
                XSLProcessor p = new XSLProcessor();
                if (err != null)
                    p.setErrorStream(err);
                XSLStylesheet ss = p.newXSLStylesheet(dir.resolve("test.xsl").toUri().toURL());
                DOMParser dp = new DOMParser();
                dp.parse(dir.resolve(data).toUri().toURL());
                p.processXSL(ss, dp.getDocument(), os);
            } catch (Throwable t) {
                failure = t;
            }
        });
        // A daemon thread, so a run stuck at a breakpoint does not keep the JVM alive after the
        // test.
        run.setDaemon(true);
        run.start();
    }

    /** Waits for the transformation to end and returns its output. */
    String finish(String out) throws Exception {
        run.join(TIMEOUT);
        // The join returns after the timeout even if the run is stuck, so this check turns a hang
        // into a failure.
        assertFalse(run.isAlive(), "transformation did not end");
        assertNull(failure);
        // Cleared here as well, so a second transform in the same test starts without the previous
        // options.
        System.clearProperty(PROP);
        return Files.readString(dir.resolve(out));
    }

    String plainOutput() throws Exception {
        transform(null, "data.xml", "plain.xml", null);
        return finish("plain.xml");
    }

    /**
     * Shared by listen and accept, so listen has to run first.
     */
    ListeningConnector lc;
    Map<String, Connector.Argument> la;

    /** Starts listening on a free localhost port; returns the port. */
    String listen() throws Exception {
        lc = (ListeningConnector) connector("com.sun.jdi.SocketListen");
        la = lc.defaultArguments();
        la.get("localAddress").setValue("localhost");
        // Port 0 lets the system choose; the returned address ends with the real port, so
        // "localhost:51234" yields "51234".
        la.get("port").setValue("0");
        la.get("timeout").setValue(String.valueOf(TIMEOUT));
        String address = lc.startListening(la);
        return address.substring(address.lastIndexOf(':') + 1);
    }

    VirtualMachine accept() throws Exception {
        try {
            return lc.accept(la);
        } finally {
            // Listening stops whether or not accept succeeds.
            lc.stopListening(la);
        }
    }

    /** Starts the transformation attaching to a listening debugger and accepts it. */
    VirtualMachine listenAndTransform(String opts, String data, String out) throws Exception {
        // The debugger is listening before the run starts, so the run can connect at once; with
        // opts ",suspend=false" the value becomes, for example, "port=51234,suspend=false".
        transform("port=" + listen() + opts, data, out, null);
        return accept();
    }

    static Connector connector(String name) {
        // get throws if no connector has that name.
        return Bootstrap.virtualMachineManager().allConnectors().stream()
            .filter(c -> c.name().equals(name)).findFirst().get();
    }

    static int freePort() throws Exception {
        // The port is taken from a socket bound to 0 and closed again, so nothing is listening on
        // it afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The next event of the given type; sets without one are resumed. */
    static <T extends Event> T await(VirtualMachine vm, Class<T> type) throws Exception {
        for (;;) {
            // remove returns null when the timeout passes, and the assertion turns that into a
            // failure that names the missing type.
            EventSet es = vm.eventQueue().remove(TIMEOUT);
            assertNotNull(es, "no " + type.getSimpleName());
            for (Event e : es)
                if (type.isInstance(e))
                    return type.cast(e);
            // A set without the wanted event is resumed so the target does not stay suspended.
            es.resume();
        }
    }

    /** Waits for the VM death or the disconnection. */
    static void awaitEnd(VirtualMachine vm) throws Exception {
        for (;;) {
            EventSet es = vm.eventQueue().remove(TIMEOUT);
            assertNotNull(es, "no VM death");
            for (Event e : es) {
                // A breakpoint that arrives while the test waits for the end fails the test.
                assertFalse(e instanceof BreakpointEvent, "breakpoint after the end");
                if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent)
                    return;
            }
            es.resume();
        }
    }

    static ReferenceType stylesheetClass(VirtualMachine vm) {
        // The test expects the first loaded class whose name ends this way to be the compiled
        // stylesheet, and checks below that its source name is test.xsl.
        return vm.allClasses().stream().filter(t -> t.name().endsWith("_Atest_Bxsl")).findFirst().get();
    }

    static BreakpointRequest breakAtLine9(VirtualMachine vm) throws Exception {
        ReferenceType rt = stylesheetClass(vm);
        assertEquals("test.xsl", rt.sourceName());
        BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(rt.locationsOfLine(9).get(0));
        bp.enable();
        return bp;
    }

    static int contextPosition(BreakpointEvent e) throws Exception {
        StackFrame f = e.thread().frame(0);
        // The test expects this variable to count 1, 2, 3 over the three items of the for-each.
        return ((IntegerValue) f.getValue(f.visibleVariableByName("$contextPosition"))).value();
    }

    /** From the VM start: a breakpoint on line 9 stops at positions 1, 2, 3, then the run ends. */
    static void stopOnEachPass(VirtualMachine vm) throws Exception {
        await(vm, VMStartEvent.class);
        breakAtLine9(vm);
        vm.resume();
        for (int pos = 1; pos <= 3; pos++) {
            assertEquals(pos, contextPosition(await(vm, BreakpointEvent.class)));
            vm.resume();
        }
        awaitEnd(vm);
    }

    /** Main job: a breakpoint on a stylesheet line stops each pass; variables and context node are read. */
    @Test
    void breakpointOnEachPassShowsContextAndVariables() throws Exception {
        String plain = plainOutput();
        VirtualMachine vm = listenAndTransform("", "data.xml", "dbg.xml");
        await(vm, VMStartEvent.class);
        // The class path is expected to be empty.
        assertTrue(((PathSearchingVirtualMachine) vm).classPath().isEmpty());  // as jdb asks on connect
        breakAtLine9(vm);
        vm.resume();
        for (int pos = 1; pos <= 3; pos++) {
            BreakpointEvent e = await(vm, BreakpointEvent.class);
            assertEquals(9, e.location().lineNumber());
            assertEquals("XSLTMain", e.thread().name());
            assertEquals(pos, contextPosition(e));
            StackFrame f = e.thread().frame(0);
            // n is count(items/item), which is 3 for three items; XPath numbers arrive as doubles,
            // so the value is 3.0.
            assertEquals(3.0, ((DoubleValue) f.getValue(f.visibleVariableByName("n"))).value());
            ObjectReference node = (ObjectReference) f.getValue(f.visibleVariableByName("$contextNode"));
            // The context node is an object whose localName field gives the element name.
            assertEquals("item",
                ((StringReference) node.getValue(node.referenceType().fieldByName("localName"))).value());
            vm.resume();
        }
        awaitEnd(vm);
        assertEquals(plain, finish("dbg.xml"));
    }

    /** A frame below the top, asked for alone (jdb "up" then "locals"), is that frame with its own values. */
    @Test
    void frameBelowTheTopIsReadByItsIndex() throws Exception {
        VirtualMachine vm = listenAndTransform("", "data.xml", "dbg.xml");
        await(vm, VMStartEvent.class);
        breakAtLine9(vm);
        vm.resume();
        StackFrame f = await(vm, BreakpointEvent.class).thread().frame(1);
        assertEquals("$$1", f.location().method().name());
        assertEquals(3, f.location().lineNumber());
        assertEquals(3.0, ((DoubleValue) f.getValue(f.visibleVariableByName("total"))).value());
        // Deleting the breakpoints lets the remaining passes run to the end without awaitEnd
        // seeing another breakpoint.
        vm.eventRequestManager().deleteAllBreakpoints();
        vm.resume();
        awaitEnd(vm);
        assertTrue(finish("dbg.xml").contains("<v>c</v>"));
    }

    /** Job: with server=y the transformation listens and the debugger attaches. */
    @Test
    void serverModeWithAttachingDebugger() throws Exception {
        String plain = plainOutput();
        int port = freePort();
        // With server=y the run listens on the given port; the error stream captures its messages.
        transform("server=y,port=" + port, "data.xml", "dbg.xml", new ByteArrayOutputStream());
        AttachingConnector ac = (AttachingConnector) connector("com.sun.jdi.SocketAttach");
        Map<String, Connector.Argument> a = ac.defaultArguments();
        a.get("hostname").setValue("localhost");
        a.get("port").setValue(String.valueOf(port));
        VirtualMachine vm = null;
        // The run may not be listening yet, so attach is retried every 50 ms, and the IOException
        // is rethrown only after the deadline.
        for (long end = System.currentTimeMillis() + TIMEOUT; vm == null; Thread.sleep(50)) {
            try {
                vm = ac.attach(a);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        stopOnEachPass(vm);
        assertEquals(plain, finish("dbg.xml"));
    }

    /** Job: oraxsl -debug with the property, in its own process, stops on the stylesheet line. */
    @Test
    void oraxslDebug() throws Exception {
        String plain = plainOutput();
        // A separate JVM gets the options through -D and oraxsl's own code source as its class
        // path; it works in dir, so the relative file names resolve, and its output goes to the
        // log file.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-D" + PROP + "=port=" + listen(),
            "-cp", Path.of(oracle.xdo11g.parser.v2.oraxsl.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).toString(), "oracle.xdo11g.parser.v2.oraxsl",
            "-debug", "data.xml", "test.xsl", "out.xml")
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        try {
            // listen ran while the arguments were built, before start, so the debugger is already
            // listening when the child connects.
            stopOnEachPass(accept());
            assertTrue(p.waitFor(TIMEOUT, TimeUnit.MILLISECONDS));
            assertEquals(plain, Files.readString(dir.resolve("out.xml")));
        } finally {
            // Ensures the child process does not outlive the test even if an assertion fails.
            p.destroy();
        }
    }

    /** A step over, asked as jdb's "next" (step and count modifiers), stops on the next line. */
    @Test
    void stepOverStopsOnNextLine() throws Exception {
        VirtualMachine vm = listenAndTransform("", "data.xml", "dbg.xml");
        await(vm, VMStartEvent.class);
        ReferenceType rt = stylesheetClass(vm);
        EventRequestManager erm = vm.eventRequestManager();
        BreakpointRequest bp = erm.createBreakpointRequest(rt.locationsOfLine(7).get(0));
        bp.enable();
        vm.resume();
        BreakpointEvent e = await(vm, BreakpointEvent.class);
        erm.deleteEventRequest(bp);
        StepRequest step = erm.createStepRequest(e.thread(), StepRequest.STEP_LINE, StepRequest.STEP_OVER);
        // A step request with count filter 1 matches what jdb sends for next.
        step.addCountFilter(1);
        step.enable();
        vm.resume();
        assertEquals(8, await(vm, StepEvent.class).location().lineNumber());
        erm.deleteEventRequest(step);  // already consumed by the debugger
        vm.resume();
        awaitEnd(vm);
        assertTrue(finish("dbg.xml").contains("<v>c</v>"));
    }

    /** suspend=false: the run starts at once, yet a breakpoint set later stops it. */
    @Test
    void suspendFalseStillStopsAtLaterBreakpoint() throws Exception {
        // 20000 items keep the run going long enough for a breakpoint set after it has started.
        StringBuilder big = new StringBuilder("<items>");
        for (int i = 0; i < 20000; i++)
            big.append("<item>").append(i).append("</item>");
        Files.writeString(dir.resolve("big.xml"), big.append("</items>"));
        VirtualMachine vm = listenAndTransform(",suspend=false", "big.xml", "dbg.xml");
        // The first set is the VM start, and its policy shows nothing was suspended.
        EventSet start = vm.eventQueue().remove(TIMEOUT);
        assertTrue(start.iterator().next() instanceof VMStartEvent);
        assertEquals(EventRequest.SUSPEND_NONE, start.suspendPolicy());
        vm.resume();  // nothing is suspended: the count must not go below 0
        BreakpointRequest bp = breakAtLine9(vm);
        BreakpointEvent e = await(vm, BreakpointEvent.class);
        int pos = contextPosition(e);
        // No event for 300 ms shows the run is held at the breakpoint, and the context position
        // read again is unchanged.
        assertNull(vm.eventQueue().remove(300), "the run went on past the breakpoint");
        assertEquals(pos, contextPosition(e));
        vm.eventRequestManager().deleteEventRequest(bp);
        vm.resume();
        awaitEnd(vm);
        // Items run from 0 to 19999, so the last one proves the run finished.
        assertTrue(finish("dbg.xml").contains("<v>19999</v>"));
    }

    /** A breakpoint with suspend policy NONE is reported on each pass without halting the run. */
    @Test
    void suspendPolicyNoneDoesNotHalt() throws Exception {
        String plain = plainOutput();
        VirtualMachine vm = listenAndTransform("", "data.xml", "dbg.xml");
        await(vm, VMStartEvent.class);
        BreakpointRequest bp = breakAtLine9(vm);
        // JDI only allows the suspend policy to change while the request is disabled.
        bp.disable();
        bp.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        bp.enable();
        vm.resume();
        // One event arrives for each of the three items, with no resume between them.
        for (int i = 0; i < 3; i++)
            assertEquals(EventRequest.SUSPEND_NONE, await(vm, BreakpointEvent.class).request().suspendPolicy());
        awaitEnd(vm);
        assertEquals(plain, finish("dbg.xml"));
    }

    /** Unknown command sets and failing commands get an error reply; the debugger keeps answering. */
    @Test
    void failingCommandsAreAnsweredWithErrors() throws Exception {
        VirtualMachine vm = listenAndTransform("", "data.xml", "dbg.xml");
        await(vm, VMStartEvent.class);
        breakAtLine9(vm);
        vm.resume();
        BreakpointEvent e = await(vm, BreakpointEvent.class);
        // The whole check fails if the debugger stops answering within 10 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // ArrayType command set: no handler
            ArrayType nodes = (ArrayType) vm.classesByName("$oracle.xdo11g.xslt.XMLNode[]").get(0);
            assertThrows(UnsupportedOperationException.class, () -> nodes.newInstance(1));
            // ArrayReference SetValues on a node list fails inside the handler
            StackFrame f = e.thread().frame(0);
            ObjectReference node = (ObjectReference) f.getValue(f.visibleVariableByName("$contextNode"));
            ArrayReference kids = (ArrayReference) node.getValue(node.referenceType().fieldByName("childNodes"));
            assertThrows(InternalException.class, () -> kids.setValue(0, null));
            // After both errors the debugger still answers, and the run is still at the first
            // pass.
            assertEquals(1, contextPosition(e));
        });
        vm.eventRequestManager().deleteAllBreakpoints();
        vm.resume();
        awaitEnd(vm);
        assertTrue(finish("dbg.xml").contains("<v>c</v>"));
    }

    /** With no debugger listening the run is given up with a message instead of waiting forever. */
    @Test
    void noDebuggerListeningGivesUpTheRun() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Nothing listens on the free port, so the run's connection attempt fails.
        transform("port=" + freePort(), "data.xml", "dbg.xml", err);
        // The output lacks the out element, and the message goes to the error stream.
        assertFalse(finish("dbg.xml").contains("<out>"));
        assertTrue(err.toString().contains("Unable to connect to the JDWP debugger"), err.toString());
    }
}
