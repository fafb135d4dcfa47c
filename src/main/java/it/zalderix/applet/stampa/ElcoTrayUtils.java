/*
 * Looks up the print services whose printer name matches a given string and collects the MediaTray
 * values among their supported Media attributes. It returns them as an array, as their text forms,
 * or as the single tray whose text matches a requested name. Lookup by name falls back to a new
 * ElcoMediaTray built from that name, so callers get a tray even when nothing matches. Each public
 * method repeats the lookup and keeps no state between calls.
 */
package it.zalderix.applet.stampa;

import it.zalderix.applet.base.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterName;

/**
 * Classe di util per le Mediatray
 */
public class ElcoTrayUtils 
{
	/**
	 * Aggiunge una mediatray alla lista delle trays se è mancante
	 * @param printService
	 * @param mediatrays
	 * @param tray
	 */
	protected static void addMissingTray(PrintService printService,ArrayList<MediaTray> mediatrays, MediaTray tray)
	{
		// contains relies on MediaTray equality, so a tray already in the list is not added a
		// second time.
		if (!mediatrays.contains(tray))
		{
			//se la tray non è presente allora la aggiunge.
			mediatrays.add(tray);
		}
	}

	public static String[] getMediaTrayString(String stampante)
	{
		MediaTray[] mediatrays = getMediaTrays(stampante);
		String[] stringtray= new String[mediatrays.length];
		
		for(int i =0;i<mediatrays.length;i++)
		{
			stringtray[i]= mediatrays[i].toString();
		}
		
		return stringtray;
	}

	/**
	 * Ritorna tutte le mediatrays per quella stampante
	 * @param stampante
	 * @return
	 */
	public static MediaTray[] getMediaTrays(String stampante) 
	{
		ArrayList<MediaTray> mediatrays = new ArrayList<MediaTray>();

		AttributeSet aset = new HashAttributeSet();
		aset.add(new PrinterName(stampante, null));

		// A null flavor places no limit on document format, so services are filtered only by
		// printer name; an unknown name gives an empty array here and an empty tray array as the
		// result.
		PrintService list[] = PrintServiceLookup.lookupPrintServices(null, aset);

		for(int i = 0;i<list.length;i++)
		{
			DocPrintJob job = list[i].createPrintJob();
			PrintService service = job.getPrintService();

			// Supported Media values can include sizes and names besides trays, so only MediaTray
			// instances are kept. Trays from several matching services are appended with no
			// removal of duplicates.
			Media medias[] = (Media[]) service.getSupportedAttributeValues(Media.class, null, null);
			if (medias != null)
			for (Media media : medias)
			{
				if (media instanceof MediaTray)
				{
					mediatrays.add((MediaTray) media);
				}
			}
		}
		MediaTray[] tray = new MediaTray[mediatrays.size()];
		int i = 0;
		for(Iterator<MediaTray> iterator = mediatrays.iterator();iterator.hasNext();)
		{
			tray[i] = iterator.next();
			i++;
		}
				
		return tray;
	}


	public static MediaTray getMediaTray(String stampante, String mediatrayString)
	{
		MediaTray mediatrays[] = getMediaTrays(stampante);
		for(int i = 0; i < mediatrays.length; i++)
		{
			// The match is exact and case-sensitive against each tray's text.
			if (mediatrayString.equals(mediatrays[i].toString()))
			{
				Logger.writeDebug("ElcoMediaTray.getMediaTray: " + mediatrays[i].toString() + " id: " + mediatrays[i].getValue());
				return mediatrays[i];
			}
		}
		// This covers both a name that matches no tray and a printer that reports no trays at all.
		return new ElcoMediaTray(mediatrayString, mediatrayString);
	}
}
