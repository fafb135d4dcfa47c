package it.zalderix.applet.stampa;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaTray;

/**
 * MediaTray con un nome non previsto dallo standard (es. un cassetto che la stampante non elenca)
 */
public class ElcoMediaTray extends MediaTray {
	private static final long serialVersionUID = 1L;
	private final String name;

	/**
	 * @param name nome del cassetto, come lo indica la pagina
	 * @param description descrizione (la stessa del nome)
	 */
	public ElcoMediaTray(String name, String description) {
		// Value 0 with one-entry tables makes toString return name; description is not stored.
		super(0);
		this.name = name;
	}

	@Override
	protected String[] getStringTable() {
		return new String[] { name };
	}

	@Override
	protected EnumSyntax[] getEnumValueTable() {
		// EnumSyntax.readResolve looks up this table, so a deserialized tray resolves to itself.
		return new EnumSyntax[] { this };
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by name, so two trays created with the same name match.
		return o instanceof ElcoMediaTray && name.equals(((ElcoMediaTray) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
