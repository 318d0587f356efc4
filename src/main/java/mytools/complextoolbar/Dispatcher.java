/*
 * Appends one line of text describing each toolbar control event to the end of the text document
 * shown in a given frame. The constructor finds the frame's text once and keeps it. controlEvent
 * filters events by protocol and hands the line to writeString. The dispatch and status-listener
 * methods do nothing.
 */
package mytools.complextoolbar;

import com.sun.star.frame.XController;
import com.sun.star.frame.XFrame;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;

public class Dispatcher extends WeakBase 
    implements com.sun.star.frame.XDispatch,
        com.sun.star.frame.XControlNotificationListener
{
    /**
     * Stays null when the constructor could not reach a text document; writeString then writes
     * nothing.
     */
    private XText         m_xText = null;
    
    public Dispatcher( Object xFrameComp ) throws Exception 
    {
        if ( xFrameComp == null )
            throw new Exception( "empty frame." );
        
        try 
        {
            XFrame xFrame =
                UnoRuntime.queryInterface ( 
                    com.sun.star.frame.XFrame.class, xFrameComp );
            // This exception is caught by the catch below, so only a null frame makes the
            // constructor throw.
            if ( xFrame == null )
                throw new Exception( "illegal frame.");
        
            XController xController = xFrame.getController();
            // A model that is not a text document yields null here, so getText throws, which is
            // also caught.
            XTextDocument xTextDoc =
                UnoRuntime.queryInterface ( XTextDocument.class, 
                    xController.getModel() );
            m_xText = xTextDoc.getText();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }


    public void dispatch( 
            com.sun.star.util.URL URL, 
            com.sun.star.beans.PropertyValue[] 
                seqProperties )
    {
    }

    public void addStatusListener( 
        com.sun.star.frame.XStatusListener xControl, 
            com.sun.star.util.URL URL )
    {
    }
    
    public void removeStatusListener( 
        com.sun.star.frame.XStatusListener xControl, 
            com.sun.star.util.URL URL )
    {
    }
    
    
    /**
     * This function will be called each time the user press 
     *  combobox or editfield.
     */
    public void controlEvent( com.sun.star.frame.ControlEvent control )
    {
        if ( control.aURL.Protocol.equals( ComboboxTest.sProtocol ) )
        {
            // For example, Complete "mytools.complextoolbar.ComboboxTest:Combobox" gives a line
            // starting Path: "mytools.complextoolbar.ComboboxTest:Combobox".
            String str = "Path: \"" + control.aURL.Complete + "\" Event: \"" +
                control.Event + "\"\n" ;
            writeString(str);
        }
    }
    
    
    private void writeString( String sText )
    {
        if ( m_xText != null )
        {
            XTextRange xRange = m_xText.getEnd();
            // With absorb false, the existing text is kept and the string is added at its end.
            m_xText.insertString( xRange, sText, false );
        }
    }
}
