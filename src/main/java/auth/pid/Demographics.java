/*
 * Holds the input for one request: plain strings, three int values and three MatchStrategy
 * choices, with getters and setters and no checks of its own. PidBuilder.createPid reads it field
 * by field to decide which Pi, Pfa, Pa and Pv sections to emit and how to convert each value. All
 * fields are mutable and start as null or 0, and the class is Serializable so an instance can be
 * passed whole.
 */
package auth.pid;

import java.io.Serializable;

public class Demographics implements Serializable{
	
	/**
	 * PidBuilder maps each constant to the Ms constant of the same name for Pi and Pfa. For Pa
	 * only E, F and P are mapped, so S leaves that strategy unset.
	 */
	public enum MatchStrategy{
		E,
		P,
		F,
		S,
		;
	}

	/**
	 * The int values start at 0. PidBuilder forwards mvPfa and mvPi only when they lie in 1..100,
	 * so 0 or 101 sends nothing. It sends lmvPfa and lmvPi unchecked whenever the matching lav or
	 * lastName is non-empty.
	 */
	private int mvPfa;	
	private MatchStrategy msPa;
	private int mvPi;
	private MatchStrategy msPi;
	private int lmvPfa;
	private int lmvPi;
	private MatchStrategy msPfa;	

	/**
	 * Kept as text. PidBuilder accepts digits only, treats null, empty or blank as absent, and
	 * throws on other text such as "12a".
	 */
	private String age;
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	private String authValue;
	/**
	 * PidBuilder splits this at the first and last '-': "1990-05-07" gives 1990, 5 and 7. A part
	 * shorter than two characters is skipped, and a value with no '-' makes substring throw.
	 */
	private String dob;
	/**
	 * Matched case-insensitively against Dobt V, A and D; any other text leaves dobt unset.
	 */
	private String dobType;
	private String email;
	/**
	 * PidBuilder maps "Male", "Female" and "Transgender" in any case. The text "Select gender"
	 * does not by itself make a Pi section.
	 */
	private String gender;
	private String house;
	private String lm;
	private String loc;
	private String pc;
	private String phone;
	/**
	 * A non-null pin or otp, even an empty one, makes PidBuilder add a Pv section.
	 */
	private String pin;
	private String po;
	private String state;
	private String street;
	private String subdist;
	private String vtc;
	private String co;
	private String dist;
	private String name;
	private String lastName;
	private String otp;
	/**
	 * A non-empty lav is the only thing that makes PidBuilder build a Pfa section.
	 */
	private String lav;	
	/**
	 * Must be decimal integer text, because PidBuilder passes it through Integer.valueOf before
	 * LangCode.valueOf; "en" would throw NumberFormatException.
	 */
	private String language;
	private String country;
	
	public String getState() {
		return state;
	}
	public String getPin() {
		return pin;
	}
	public String getStreet() {
		return street;
	}
	public String getSubdist() {
		return subdist;
	}
	public String getVtc() {
		return vtc;
	}
	public MatchStrategy getMsPa() {
		return msPa;
	}
	public void setMvPfa(int mvPfa) {
		this.mvPfa = mvPfa;
	}
	public void setMsPa(MatchStrategy msPa) {
		this.msPa = msPa;
	}
	public String getHouse() {
		return house;
	}
	public void setMsPi(MatchStrategy msPi) {
		this.msPi = msPi;
	}
	public String getCo() {
		return co;
	}
	public void setMvPi(int mvPi) {
		this.mvPi = mvPi;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCountry() {
		return country;
	}
	public String getDist() {
		return dist;
	}
	public void setDob(String dob) {
		this.dob = dob;
	}
	public String getDob() {
		return dob;
	}
	public void setDobType(String dobType) {
		this.dobType = dobType;
	}
	public String getName() {
		return name;
	}
	public String getDobType() {
		return dobType;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}
	public String getOtp() {
		return otp;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}
	public void setAuthValue(String av) {
		this.authValue = av;
	}
	public String getAuthValue() {
		return authValue;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public MatchStrategy getMsPfa() {
		return msPfa;
	}
	public void setLm(String lm) {
		this.lm = lm;
	}
	public int getMvPfa() {
		return mvPfa;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getGender() {
		return gender;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLm() {
		return lm;
	}
	public void setLav(String lav) {
		this.lav = lav;
	}
	public String getLanguage() {
		return language;
	}
	public void setLoc(String loc) {
		this.loc = loc;
	}
	public String getLastName() {
		return lastName;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLav() {
		return lav;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getLmvPfa() {
		return lmvPfa;
	}
	public void setPc(String pc) {
		this.pc = pc;
	}
	public int getLmvPi() {
		return lmvPi;
	}
	public void setPo(String po) {
		this.po = po;
	}
	public String getLoc() {
		return loc;
	}
	public void setState(String state) {
		this.state = state;
	}
	public MatchStrategy getMsPi() {
		return msPi;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public int getMvPi() {
		return mvPi;
	}
	public void setSubdist(String subdist) {
		this.subdist = subdist;
	}
	public String getPhone() {
		return phone;
	}
	public void setVtc(String vtc) {
		this.vtc = vtc;
	}
	public String getPc() {
		return pc;
	}
	public String getPo() {
		return po;
	}	
	
	public void setLmvPfa(int lmvPfa) {
		this.lmvPfa = lmvPfa;
	}
	public void setMsPfa(MatchStrategy msPfa) {
		this.msPfa = msPfa;
	}
	public void setHouse(String house) {
		this.house = house;
	}
	public void setLmvPi(int lmvPi) {
		this.lmvPi = lmvPi;
	}
	public void setCo(String co) {
		this.co = co;
	}
	public void setDist(String dist) {
		this.dist = dist;
	}
}
