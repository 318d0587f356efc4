package mytools.complextoolbar;

import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

public class ComboboxTest
{
    /**
     * Returns a factory for creating the service.
     * This method is called by the <code>JavaLoader</code>
     * <p>
     * @return  returns a <code>XSingleComponentFactory</code> for creating the component
     * @param   sImplName The implementation name of the component.
     * @see     com.sun.star.comp.loader.JavaLoader#activate(String, Object, Object)
     */
    public static XSingleComponentFactory __getComponentFactory( String sImplName )
    {
        XSingleComponentFactory xFactory = null ;

        // Any other name yields null, so the loader can tell that this class does not provide the
        // requested implementation.
        if ( sImplName.equals( __implName ) )
            xFactory = Factory.createComponentFactory( _ComboboxTest.class, 
            new String[] { __implName } ) ;

        return xFactory ;
    }

    /**
     * This method is a component helper function to register the
     * service information of the component.
     * <p>
     * @return  returns true if the operation succeeded
     * @param   regKey  register service manager's registry key.
     * @see     com.sun.star.comp.loader.JavaLoader
     */
    public static boolean __writeRegistryServiceInfo( XRegistryKey regKey )
    {
        // Registers the implementation name together with both names from getServiceNames.
        return Factory.writeRegistryServiceInfo( 
            __implName, _ComboboxTest.getServiceNames(), regKey);
    }
      
    // the protocol handler component
    public static class _ComboboxTest extends WeakBase
        implements XInitialization, 
            XDispatchProvider,
            XServiceInfo
    {
        private Object m_Frame = null ;

        protected XComponentContext m_xContext;
        
        // this function is called by the component loader
        public _ComboboxTest( XComponentContext context )
        {
            m_xContext = context;
        }
              
        //////////  XInitialization  //////////
        public void initialize( Object args[] ) throws com.sun.star.uno.Exception
        {
            // Only the first argument is kept, as the frame. With no arguments m_Frame stays null,
            // and queryDispatch then hands out no dispatch.
            if ( args.length > 0 )
                m_Frame = args[0] ;
        }

        //////////  XDispatchProvider  //////////
        public com.sun.star.frame.XDispatch queryDispatch(
            com.sun.star.util.URL url,
                String sTargetFrameName, int iSearchFlags )
        {
            XDispatch xRet = null;
        
            // The protocol is compared as is, so the trailing colon in sProtocol is part of the
            // match. Any other protocol gets null, and another handler can then be asked.
            if ( !url.Protocol.equals( sProtocol ) )
            {
                return null;
            }
            
            if ( url.Path.equals( sCombobox ) || url.Path.equals( sEditfield ) )
            {
                try
                {
                    // A new Dispatcher is built for every query, each bound to the current frame.
                    // It throws when m_Frame is null, and the catch below then leaves xRet null.
                    Dispatcher disp = new Dispatcher(m_Frame);
                    xRet = UnoRuntime.queryInterface (
                        XDispatch.class , disp );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            
            // Null for paths other than sCombobox and sEditfield, or when the dispatcher could not
            // be built.
            return xRet;
        }

        public com.sun.star.frame.XDispatch[] queryDispatches(
            com.sun.star.frame.DispatchDescriptor[] seqDescriptors )
        {
            return null;
        }

        //////////  XServiceInfo  //////////
        public String getImplementationName() 
        {
            return __implName ;
        }

        public String[] getSupportedServiceNames() 
        {
            return getServiceNames() ;
        }

        public boolean supportsService( String stringServiceName ) 
        {
            return java.util.Arrays.asList( getServiceNames() )
                .contains( stringServiceName );
        }


        //////////  internal  //////////
        public static String[] getServiceNames() 
        {
            // A fresh array is built on each call, so a caller that changes it affects no other
            // caller.
            String[] stringSupportedServiceNames = 
            {
                __implName, 
                "com.sun.star.frame.ProtocolHandler" 
            } ;
            
            return stringSupportedServiceNames ;
        }
    }


    /** 
     * The protocol handled by this component.  
     */
    public  static final String     sProtocol = 
        "mytools.complextoolbar.ComboboxTest:";

    /** 
     * The value of the dispatches URL which represents the combobox command.
     */
    public  static final String     sCombobox = "Combobox";
    
    /** 
     * The value of the dispatches URL which represents the edit field command.
     */
    public  static final String     sEditfield = "Editfield";
    
    // implementation name of the component
    private final static String __implName = 
        "mytools.complextoolbar.ComboboxTest";    
}
