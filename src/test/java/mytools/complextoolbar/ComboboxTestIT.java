/*
 * Runs the office as a headless process with a fresh profile on a free socket port, connects to it
 * over UNO, installs target/ComboboxTest.oxt and opens a hidden Writer document. The tests then
 * check four things: the handler's service names, which URLs the document frame will dispatch, the
 * text that control events append to the document, and the two toolbar entries in the add-on
 * configuration. The static fields are set once in startOffice and shared by all tests, so every
 * helper needs that setup to have run first. stopOffice closes the document, terminates the
 * desktop and ends the process tree even if those UNO calls fail.
 */
package mytools.complextoolbar;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.container.XNameAccess;
import com.sun.star.deployment.XExtensionManager;
import com.sun.star.frame.ControlEvent;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XControlNotificationListener;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.task.XInteractionApprove;
import com.sun.star.task.XInteractionContinuation;
import com.sun.star.task.XInteractionHandler;
import com.sun.star.task.XInteractionRequest;
import com.sun.star.text.XTextDocument;
import com.sun.star.ucb.XCommandEnvironment;
import com.sun.star.ucb.XProgressHandler;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XURLTransformer;

/** Installs target/ComboboxTest.oxt into a headless office and drives it over a UNO socket. */
public class ComboboxTestIT
{
    /**
     * Every dispatched URL is this prefix plus a control path, for example
     * "mytools.complextoolbar.ComboboxTest:Combobox".
     */
    private static final String PROTOCOL = "mytools.complextoolbar.ComboboxTest:";

    /**
     * All tests share one office, one connection and one document; nothing here resets them
     * between tests.
     */
    private static Process office;
    private static XComponentContext xContext;
    private static XMultiComponentFactory xManager;
    private static XComponent xDoc;
    private static XDispatchProvider xFrame;

    /** Approves what the extension manager asks, as a user does in Tools > Extension Manager. */
    static class Approve extends WeakBase implements XCommandEnvironment, XInteractionHandler
    {
        public XInteractionHandler getInteractionHandler() { return this; }

        public XProgressHandler getProgressHandler() { return null; }

        /**
         * Selects every approve continuation the request offers; a request with none is left
         * unanswered.
         */
        public void handle( XInteractionRequest request )
        {
            for ( XInteractionContinuation c : request.getContinuations() )
            {
                XInteractionApprove approve = UnoRuntime.queryInterface( XInteractionApprove.class, c );
                if ( approve != null )
                    approve.select();
            }
        }
    }

    @BeforeClass
    public static void startOffice() throws Exception
    {
        // An empty temporary profile keeps the run apart from any existing user installation.
        File profile = Files.createTempDirectory( "office-profile" ).toFile();
        int port;
        // Port 0 makes the system pick a free port, but the socket is closed before the office
        // binds it, so another process could still take it first.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        office = new ProcessBuilder( "soffice", "--headless", "--invisible", "--norestore",
            "-env:UserInstallation=file://" + profile.getAbsolutePath(),
            "--accept=socket,host=localhost,port=" + port + ";urp;" ).inheritIO().start();

        String connect = "uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ComponentContext";
        XUnoUrlResolver resolver = UnoUrlResolver.create( Bootstrap.createInitialComponentContext( null ) );
        Object remote = null;
        // Retries while the office is starting: the failure with tries equal to 241 is rethrown,
        // after 241 sleeps of 500 ms, about two minutes.
        for ( int tries = 0; remote == null; tries++ )
        {
            try
            {
                remote = resolver.resolve( connect );
            }
            catch ( NoConnectException e )
            {
                if ( tries > 240 )
                    throw e;
                Thread.sleep( 500 );
            }
        }
        xContext = UnoRuntime.queryInterface( XComponentContext.class, remote );
        xManager = xContext.getServiceManager();

        // The extension manager is a singleton, so it is read from the context by name rather than
        // created.
        XExtensionManager extensions = UnoRuntime.queryInterface( XExtensionManager.class,
            xContext.getValueByName( "/singletons/com.sun.star.deployment.ExtensionManager" ) );
        // The "user" scope installs into the temporary profile made above.
        extensions.addExtension( "file://" + new File( "target/ComboboxTest.oxt" ).getAbsolutePath(),
            new NamedValue[0], "user", null, new Approve() );

        PropertyValue hidden = new PropertyValue();
        hidden.Name = "Hidden";
        // Hidden keeps the Writer document from opening a window.
        hidden.Value = Boolean.TRUE;
        xDoc = UnoRuntime.queryInterface( XComponentLoader.class, create( "com.sun.star.frame.Desktop" ) )
            .loadComponentFromURL( "private:factory/swriter", "_blank", 0, new PropertyValue[] { hidden } );
        // The document's frame is the dispatch provider that sendEvent and the dispatch test
        // query.
        xFrame = UnoRuntime.queryInterface( XDispatchProvider.class,
            UnoRuntime.queryInterface( XModel.class, xDoc ).getCurrentController().getFrame() );
    }

    @AfterClass
    public static void stopOffice() throws Exception
    {
        try
        {
            // The null checks let teardown run after a startup that failed partway.
            if ( xDoc != null )
                UnoRuntime.queryInterface( XCloseable.class, xDoc ).close( true );
            if ( xManager != null )
                UnoRuntime.queryInterface( XDesktop.class, create( "com.sun.star.frame.Desktop" ) ).terminate();
        }
        catch ( com.sun.star.lang.DisposedException e )
        {
            // the bridge goes down with the office
        }
        finally
        {
            // Descendants are destroyed first because destroy on the process alone does not end
            // child processes it started; waitFor then blocks until the main process exits.
            office.descendants().forEach( ProcessHandle::destroy );
            office.destroy();
            office.waitFor();
        }
    }

    /**
     * Needs xManager and xContext, so it only works after startOffice has connected.
     */
    private static Object create( String service ) throws Exception
    {
        return xManager.createInstanceWithContext( service, xContext );
    }

    /** Parses the URL as the office's toolbar does. */
    private static URL url( String complete ) throws Exception
    {
        // parseStrict fills the URL through an array argument, so the parsed fields come back in
        // url[0].
        URL[] url = { new URL() };
        url[0].Complete = complete;
        UnoRuntime.queryInterface( XURLTransformer.class, create( "com.sun.star.util.URLTransformer" ) )
            .parseStrict( url );
        return url[0];
    }

    /**
     * The dispatch is looked up for PROTOCOL plus path, but the event carries complete, so the two
     * can differ.
     */
    private static void sendEvent( String path, String complete, String event ) throws Exception
    {
        ControlEvent control = new ControlEvent();
        control.aURL = url( complete );
        control.Event = event;
        UnoRuntime.queryInterface( XControlNotificationListener.class,
            xFrame.queryDispatch( url( PROTOCOL + path ), "", 0 ) ).controlEvent( control );
    }

    @Test
    public void installedHandlerIsCreatedByItsName() throws Exception
    {
        XServiceInfo info = UnoRuntime.queryInterface( XServiceInfo.class,
            create( "mytools.complextoolbar.ComboboxTest" ) );
        assertEquals( "mytools.complextoolbar.ComboboxTest", info.getImplementationName() );
        // The handler must be registered under the generic protocol handler service as well as its
        // own name.
        assertTrue( info.supportsService( "com.sun.star.frame.ProtocolHandler" ) );
        assertTrue( info.supportsService( "mytools.complextoolbar.ComboboxTest" ) );
    }

    @Test
    public void frameDispatchesOnlyTheTwoControlPaths() throws Exception
    {
        assertNotNull( xFrame.queryDispatch( url( PROTOCOL + "Combobox" ), "", 0 ) );
        assertNotNull( xFrame.queryDispatch( url( PROTOCOL + "Editfield" ), "", 0 ) );
        // Only the Combobox and Editfield paths get a dispatch; any other path under the protocol
        // gets null.
        assertNull( xFrame.queryDispatch( url( PROTOCOL + "Other" ), "", 0 ) );

        // An instance created directly was never given a frame, so it gives no dispatch even for a
        // known path.
        XDispatchProvider withoutFrame = UnoRuntime.queryInterface( XDispatchProvider.class,
            create( "mytools.complextoolbar.ComboboxTest" ) );
        assertNull( withoutFrame.queryDispatch( url( PROTOCOL + "Combobox" ), "", 0 ) );
    }

    @Test
    public void controlEventsAppendTheirLinesAtTheEnd() throws Exception
    {
        // The existing text is captured first so the check does not depend on what other tests
        // wrote.
        String before = UnoRuntime.queryInterface( XTextDocument.class, xDoc ).getText().getString();

        sendEvent( "Combobox", PROTOCOL + "Combobox", "FocusSet" );
        sendEvent( "Editfield", PROTOCOL + "Editfield", "TextChanged" );
        // This event's URL uses another protocol, so it must add no line; the expected text holds
        // only two.
        sendEvent( "Combobox", "other.protocol:Combobox", "FocusSet" );

        // Each accepted event appends Path: "url" Event: "name" and a newline after the existing
        // text.
        assertEquals( before
            + "Path: \"" + PROTOCOL + "Combobox\" Event: \"FocusSet\"\n"
            + "Path: \"" + PROTOCOL + "Editfield\" Event: \"TextChanged\"\n",
            UnoRuntime.queryInterface( XTextDocument.class, xDoc ).getText().getString() );
    }

    @Test
    public void toolbarHoldsTheComboboxAndTheEditfield() throws Exception
    {
        PropertyValue path = new PropertyValue();
        path.Name = "nodepath";
        // The extension's toolbar items are read from the add-on configuration node below.
        path.Value = "/org.openoffice.Office.Addons/AddonUI/OfficeToolBar/mytools.complextoolbar.ComboboxTest";
        XNameAccess items = UnoRuntime.queryInterface( XNameAccess.class,
            UnoRuntime.queryInterface( XMultiServiceFactory.class,
                create( "com.sun.star.configuration.ConfigurationProvider" ) )
            .createInstanceWithArguments( "com.sun.star.configuration.ConfigurationAccess",
                new Object[] { path } ) );

        // Items are keyed by URL, and Map equality ignores both the map type and the item names in
        // the configuration.
        Map<Object, Object> controls = new TreeMap<>();
        for ( String name : items.getElementNames() )
        {
            XNameAccess item = UnoRuntime.queryInterface( XNameAccess.class, items.getByName( name ) );
            // Each item's URL must map to the control type the toolbar shows for it.
            controls.put( item.getByName( "URL" ), item.getByName( "ControlType" ) );
        }
        assertEquals( Map.of( PROTOCOL + "Combobox", "Combobox", PROTOCOL + "Editfield", "Editfield" ),
            controls );
    }
}
