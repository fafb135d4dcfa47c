package it.zalderix.applet.firma;

public class signPDF {

}
