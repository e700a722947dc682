/*
 * Describes one token type tied to a SerbianCertificationAuthority: a display alias, the ATR
 * strings recognised for it, and the PKCS#11 connections listed for it. The ATR list starts empty
 * and only grows. The connection list stays null until it is set. toPrettyString renders all of it
 * as a boxed, multi-line text block.
 */
package rs.garvilio.kdp.lpa.epia.smartcard;

import java.util.ArrayList;
import java.util.List;

import rs.garvilio.kdp.lpa.epia.model.SerbianCertificationAuthority;
import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;

public class TokenTypeDescriptor {

	private SerbianCertificationAuthority id;
	private String alias;
	/**
	 * Created empty in the constructor. setKnownATRs appends to it and getKnownATRs returns this
	 * same list, so a caller's edits to the returned list change the descriptor directly.
	 */
	private List<String> knownATRs;
	
	/**
	 * Left null by the constructor; toPrettyString treats null and empty alike.
	 */
	private List<Pkcs11ConnectionInfo> pkcs11TokenConnections;


	public TokenTypeDescriptor(SerbianCertificationAuthority id, String alias) {
		super();
		this.id = id;
		this.alias = alias;
		this.knownATRs = new ArrayList<>();
	}
	
	public List<Pkcs11ConnectionInfo> getPkcs11TokenConnections() {
		return pkcs11TokenConnections;
	}

	public void setPkcs11TokenConnections(List<Pkcs11ConnectionInfo> pkcs11TokenConnections) {
		this.pkcs11TokenConnections = pkcs11TokenConnections;
	}

	public SerbianCertificationAuthority getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public List<String> getKnownATRs() {
		return knownATRs;
	}

	/**
	 * Appends rather than replaces: calling it twice with ["A"] leaves ["A", "A"]. A null argument
	 * makes addAll throw.
	 */
	public void setKnownATRs(List<String> atrs) {
		knownATRs.addAll(atrs);
	}
	
	
	/**
	 * Returns just the alias, so any string conversion of a descriptor shows the CA alias rather
	 * than its full details.
	 */
	public String toString(){
		return getAlias();
	}
	
	public  String toPrettyString(){
		StringBuilder sb = new StringBuilder();
		sb.append("-------- ")
			.append("| ")
			.append(id)
			.append(" | ")
			.append("--------")
			.append("\n");
		sb.append("|\t")
			.append("CA: \"")
			.append(alias)
			.append("\"")
			.append("\n");
		sb.append("|\t")
			.append("Known ATR codes:")
			.append("\n");
		if(knownATRs.isEmpty()){
			sb.append("|\t\t")
				.append("empty").append("\n");
		}else{
			for(String atr : knownATRs){
				sb.append("|\t\t")
					.append("[")
					.append(atr)
					.append("]\n");
			}
		}
		sb.append("|\t")
			.append("PKCS11 Connection:")
			.append("\n");
		
		if(pkcs11TokenConnections==null||pkcs11TokenConnections.isEmpty()){
			sb.append("|\t\t").append("no pkcs11 connection for this platform").append("\n");
		}else{
			for(Pkcs11ConnectionInfo nextConnection:pkcs11TokenConnections){
				sb.append("|\t\t")
					.append("[")
					.append(nextConnection.getAlias())
					.append("]\n");
				sb.append("|\t\t")
					.append("|_Lib:")
					.append("\t [")
					.append(nextConnection.getLibPath())
					.append("]\n");
				sb.append("|\t\t")
					.append("|_Slot:")
					.append("\t [")
					.append(nextConnection.getSlot())
					.append("]\n");
			}
		}
		
		
		sb.append("----------------");
	
		return sb.toString();
	}
	
}
