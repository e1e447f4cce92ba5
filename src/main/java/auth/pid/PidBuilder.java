/*
 * Builds a protobuf Pid message from a Demographics object plus raw biometric templates in one
 * static call that keeps no state. createPid sets timestamp, version and wadh first. When demo is
 * given, it fills Pi, Pfa and Pa only if their source fields have content, attaches Demo only if
 * at least one of them was filled, and adds Pv for otp and pin. The biometric arrays are walked by
 * index into Bio entries under one Bios carrying dih, with an optional face entry added last.
 */
package auth.pid;

import auth.pid.Demographics.MatchStrategy;
import com.renratra.protobuf.Auth.Bio;
import com.renratra.protobuf.Auth.BioType;
import com.renratra.protobuf.Auth.Bios;
import com.renratra.protobuf.Auth.Demo;
import com.renratra.protobuf.Auth.Dob;
import com.renratra.protobuf.Auth.LangCode;
import com.renratra.protobuf.Auth.Ms;
import com.renratra.protobuf.Auth.Pa;
import com.renratra.protobuf.Auth.Pi;
import com.renratra.protobuf.Auth.Pi.Dobt;
import com.renratra.protobuf.Auth.Pi.Gender;
import com.renratra.protobuf.Auth.Pid;
import com.renratra.protobuf.Auth.Position;
import com.renratra.protobuf.Auth.Pv;
import org.apache.commons.lang3.StringUtils;
import com.renratra.rdservice.Logger;
import com.google.protobuf.ByteString;

public class PidBuilder {
	
	/**
	 * demo may be null, and then only ts, ver, wadh, Bios and nothing demographic are set.
	 * timeStamp and wadh must be non-null. bsValues and positions are read at every index of
	 * contents, and with fType 2 so are firContents and firBsValues. An fType other than 0, 1 or
	 * 2 leaves the bio type unset.
	 */
	public static Pid createPid(Demographics demo,String wadh,String dih, byte[][] contents, byte[][] firContents,String[] bsValues,String[] firBsValues,
			String timeStamp,String[] positions,byte[] faceContent,String faceBs, int fType){
		
		// These flags record which sections were filled, so Demo is attached only when at least
		// one exists.
		boolean isDemoPiPres = false;
		boolean isDemoPfaPres = false;
		boolean isDemoPaPres = false;
		
		Pid.Builder builder = Pid.newBuilder();
		builder.setTs(timeStamp);
		builder.setVer("2.0");
		builder.setWadh(wadh);

		if(demo != null){
			Demo.Builder demoBuilder = Demo.newBuilder();
			// A language alone never produces a Demo, because the flags below ignore it.
			if(demo.getLanguage() != null && !demo.getLanguage().isEmpty()){
				demoBuilder.setLang(LangCode.valueOf(Integer.valueOf(demo.getLanguage())));
			}
			Logger.debug("PidCreator", "Added ts,wadh,ver");
			
			/*
			 * PI
			 */
			if((demo.getName() != null && !demo.getName().isEmpty()) || (demo.getLastName() != null && !demo.getLastName().isEmpty()) || 
					(demo.getDob() != null && !demo.getDob().isEmpty()) || 
					(demo.getDobType() != null && !demo.getDobType().isEmpty()) || 
					(demo.getEmail() != null && !demo.getEmail().isEmpty()) || 
					(demo.getGender() != null && !demo.getGender().equalsIgnoreCase("Select gender")) || 
					(demo.getAge() != null && !demo.getAge().isEmpty()) || 
					(demo.getPhone() != null && !demo.getPhone().isEmpty())){
				
			// Pi is built when any listed field has content. A gender that is non-null and not the
			// placeholder counts even when it matches no constant: "Other" gives a Pi with no
			// gender.
			Pi.Builder piBuilder = Pi.newBuilder();
			
			if(demo.getMsPi() != null){
				if(demo.getMsPi().equals(MatchStrategy.E)){
					piBuilder.setMs(Ms.E);
				}else if(demo.getMsPi().equals(MatchStrategy.F)){
					piBuilder.setMs(Ms.F);
				}else if(demo.getMsPi().equals(MatchStrategy.P)){
					piBuilder.setMs(Ms.P);
				}else if(demo.getMsPi().equals(MatchStrategy.S)){
					piBuilder.setMs(Ms.S);
				}
			}
			// Values outside 1..100, including the default 0, leave mv unset.
			if(demo.getMvPi()>0 && demo.getMvPi()<=100){
				piBuilder.setMv(demo.getMvPi());
			}
			// Name, email and phone are checked only for null, so an empty string is still copied.
			if(demo.getName() != null)
				piBuilder.setName(demo.getName());
			// lmv is sent only together with a non-empty last name.
			if(demo.getLastName() != null && !demo.getLastName().isEmpty()){
				piBuilder.setLmv(demo.getLmvPi());
				piBuilder.setLname(demo.getLastName());
			}
			// The three names differ, so at most one of these tests matches.
			if(demo.getDobType() != null){
				if(demo.getDobType().equalsIgnoreCase(Dobt.V.name())){
					piBuilder.setDobt(Dobt.V);	
				}
				if(demo.getDobType().equalsIgnoreCase(Dobt.A.name())){
					piBuilder.setDobt(Dobt.A);	
				}
				if(demo.getDobType().equalsIgnoreCase(Dobt.D.name())){
					piBuilder.setDobt(Dobt.D);	
				}
			}
			// Only the first and last '-' are used, so "1990-05-07" splits into "1990", "05" and
			// "07".
			if(demo.getDob() != null && !demo.getDob().isEmpty()){
				Dob.Builder dobBuilder = Dob.newBuilder();
				String dob = demo.getDob();
				String year = dob.substring(0, dob.indexOf("-"));
				String month = dob.substring(dob.indexOf("-")+1, dob.lastIndexOf("-"));
				String day = dob.substring(dob.lastIndexOf("-")+1,dob.length());
				// Parts shorter than two characters are skipped: "1990-5-07" sets year and day but
				// not month.
				if(year.length()>1){
					dobBuilder.setYear(Integer.parseInt(year));
				}
				if(month.length()>1){
					dobBuilder.setMonth(Integer.parseInt(month));
				}
				if(day.length()>1){
					dobBuilder.setDay(Integer.parseInt(day));
				}
				piBuilder.setDob(dobBuilder);
			}
			// An empty or blank age is skipped. A digit string too large for int, such as
			// "99999999999", makes new Integer throw NumberFormatException.
			if(demo.getAge()!=null){
				if (StringUtils.isNumeric(demo.getAge())) {
					piBuilder.setAge(new Integer(demo.getAge()).intValue());
				} else if (StringUtils.isNotBlank(demo.getAge())) {
					throw new RuntimeException("Age should be numeric");
				}
			}
			if(demo.getEmail() != null)
				piBuilder.setEmail(demo.getEmail());
			if(demo.getGender() != null){
				if(demo.getGender().equalsIgnoreCase("Male")){
					piBuilder.setGender(Gender.M);
				}else if(demo.getGender().equalsIgnoreCase("Female")){
					piBuilder.setGender(Gender.F);
				}else if(demo.getGender().equalsIgnoreCase("Transgender")){
					piBuilder.setGender(Gender.T);
				}
			}
			if(demo.getPhone() != null)
				piBuilder.setPhone(demo.getPhone());
			demoBuilder.setPi(piBuilder);
			isDemoPiPres = true;
			}else{
				Logger.debug("PidCreator", "Demo pi not present");
			}
			
			/*
			 * PFA
			 */
			if(demo.getLav() != null && !demo.getLav().isEmpty()){
				
				// Pfa is built only when lav is non-empty, and av and lmv travel with it.
				com.renratra.protobuf.Auth.Pfa.Builder pfaBuilder = 
						com.renratra.protobuf.Auth.Pfa.newBuilder();
				if(demo.getMsPfa() != null){
					if(demo.getMsPfa().equals(MatchStrategy.E)){
						pfaBuilder.setMs(Ms.E);
					}else if(demo.getMsPfa().equals(MatchStrategy.F)){
						pfaBuilder.setMs(Ms.F);
					}else if(demo.getMsPfa().equals(MatchStrategy.P)){
						pfaBuilder.setMs(Ms.P);
					}else if(demo.getMsPfa().equals(MatchStrategy.S)){
						pfaBuilder.setMs(Ms.S);
					}
				}
				// The same 1..100 rule as for Pi decides whether mv is sent.
				if(demo.getMvPfa()>0 && demo.getMvPfa()<=100){
					pfaBuilder
					.setMv(demo.getMvPfa());
				}
				pfaBuilder.setAv(demo.getAuthValue());
				if(!demo.getLav().isEmpty()){
					pfaBuilder.setLav(demo.getLav());	
					pfaBuilder.setLmv(demo.getLmvPfa());
				}
				demoBuilder.setPfa(pfaBuilder);
				isDemoPfaPres = true;
			}else{
				Logger.debug("PidCreator", "Demo pfa not present");
			}
			
			/*
			 * PA
			 */
			if(
				(demo.getCo() != null && !demo.getCo().isEmpty()) ||
				(demo.getDist() != null && !demo.getDist().isEmpty()) ||
				(demo.getHouse() != null && !demo.getHouse().isEmpty()) || 
				(demo.getLm() != null && !demo.getLm().isEmpty()) || 
				(demo.getLoc() != null && !demo.getLoc().isEmpty()) || 
				(demo.getPc() != null && !demo.getPc().isEmpty()) || 
				(demo.getPo() != null && !demo.getPo().isEmpty()) || 
				(demo.getSubdist() != null && !demo.getSubdist().isEmpty()) || 
				(demo.getState() != null && !demo.getState().isEmpty()) || 
				(demo.getStreet() != null && !demo.getStreet().isEmpty()) || 
				(demo.getVtc() != null && !demo.getVtc().isEmpty()) || (demo.getCountry() != null && !demo.getCountry().isEmpty())){
				
			// Unlike Pi, each address field is copied only when non-empty, so an empty street
			// never appears.
			Pa.Builder paBuilder = Pa.newBuilder();
			// MatchStrategy.S has no branch here, so it leaves the Pa strategy unset.
			if(demo.getMsPa() != null){
				if(demo.getMsPa().equals(MatchStrategy.E)){
					paBuilder.setMs(Ms.E);
				}else if(demo.getMsPa().equals(MatchStrategy.F)){
					paBuilder.setMs(Ms.F);
				}else if(demo.getMsPa().equals(MatchStrategy.P)){
					paBuilder.setMs(Ms.P);
				}
			}			
			if(demo.getCo() != null && !demo.getCo().isEmpty())
				paBuilder.setCo(demo.getCo());			
			if(demo.getDist() != null && !demo.getDist().isEmpty())
				paBuilder.setDist(demo.getDist());			
			if(demo.getHouse() != null && !demo.getHouse().isEmpty())
				paBuilder.setHouse(demo.getHouse());			
			if(demo.getLm() != null && !demo.getLm().isEmpty())
				paBuilder.setLm(demo.getLm());			
			if(demo.getLoc() != null && !demo.getLoc().isEmpty())
				paBuilder.setLoc(demo.getLoc());			
			if(demo.getPc() != null && !demo.getPc().isEmpty())
				paBuilder.setPc(demo.getPc());			
			if(demo.getPo() != null && !demo.getPo().isEmpty())
				paBuilder.setPo(demo.getPo());			
			if(demo.getSubdist() != null && !demo.getSubdist().isEmpty())
				paBuilder.setSubdist(demo.getSubdist());			
			if(demo.getState() != null && !demo.getState().isEmpty())
				paBuilder.setState(demo.getState());			
			if(demo.getStreet() != null && !demo.getStreet().isEmpty())
				paBuilder.setStreet(demo.getStreet());			
			if(demo.getVtc() != null && !demo.getVtc().isEmpty())
				paBuilder.setVtc(demo.getVtc());
			if(demo.getCountry() != null && !demo.getCountry().isEmpty())
				paBuilder.setCountry(demo.getCountry());
			demoBuilder.setPa(paBuilder);
			isDemoPaPres = true;
			}else{
				Logger.debug("PidCreator", "Demo pa not present");
			}
			
			/*
			 * *Demo creation
			 */
			if(!isDemoPiPres && !isDemoPaPres && !isDemoPfaPres){
				// A Demo holding only a language is dropped here.
				Logger.debug("PidCreator", "Demo NOT created as pi,pa,pfa not present");
			}else{
				builder.setDemo(demoBuilder);
			}
									
			/*
			 * PV
			 */
			Pv.Builder pvBuilder = Pv.newBuilder();
			// Pv is added if either setter below ran, which happens whenever otp or pin is
			// non-null.
			if(demo.getOtp() != null)
				pvBuilder.setOtp(demo.getOtp());
			if(demo.getPin() != null)
				pvBuilder.setPin(demo.getPin());
			if(!pvBuilder.hasOtp() && !pvBuilder.hasPin()){
				Logger.debug("PidCreator", "PV not added as otp and pin not present");
			}else{
				builder.setPv(pvBuilder);
			}
			
		}
		
		/*
		 * BIOS creation
		 */
		
		if((contents!=null && contents.length>0) || faceContent!=null && faceContent.length>0){
			// && binds tighter than ||, so the condition reads non-empty contents or non-empty
			// face data; a face-only request still builds Bios.
			Logger.debug("PidCreator", "Adding BIOS in protobuf");
			
			Bios.Builder biosBuilder = Bios.newBuilder();
			
			biosBuilder
			.setDih(dih);
						
			// The null guard lets a face-only call skip finger and iris entries without failing.
			for (int i = 0; contents != null && i < contents.length; i++) {
				Logger.debug("PidCreator", ">> Adding BIO"+(i+1)+" in protobuf");
				Bio.Builder bioBuilder = Bio.newBuilder();
				Bio.Builder bioBuilder2 = null;
				// The second builder exists only for fType 2, where each index yields an FMR and
				// an FIR entry.
				if(fType == 2)
					bioBuilder2 = Bio.newBuilder();
				
				//remove \n from the bsValues if present
				Logger.debug("PidCreator", "BS value = "+bsValues[i]);
				// Only line-feed characters are removed; a carriage return stays in the value.
				String bsValue =  bsValues[i].replaceAll("\n","");
				Logger.debug("PidCreator", "BS value = "+bsValue);

				//set bio type: 1 = FIR, 0 = FMR, 2 = FMR and FIR
				if(fType == 1){
					bioBuilder.setType(BioType.FIR);
				}
				else if(fType == 0){
					bioBuilder.setType(BioType.FMR);
				}  
				else if(fType == 2){
					bioBuilder
					.setType(BioType.FMR);
					bioBuilder2
					.setType(BioType.FIR);
				}
				
				//set pos
				Position pos = Position.UNKNOWN;
				// Any unrecognised text keeps UNKNOWN, and a null entry throws
				// NullPointerException on equals.
				if(positions[i].equals("LEFT_IRIS")) pos = Position.LEFT_IRIS;
				else if (positions[i].equals("RIGHT_IRIS")) pos = Position.RIGHT_IRIS; 
				else if (positions[i].equals("LEFT_INDEX")) pos = Position.LEFT_INDEX; 
				else if (positions[i].equals("LEFT_LITTLE")) pos = Position.LEFT_LITTLE; 
				else if (positions[i].equals("LEFT_MIDDLE")) pos = Position.LEFT_MIDDLE; 
				else if (positions[i].equals("LEFT_RING")) pos = Position.LEFT_RING; 
				else if (positions[i].equals("LEFT_THUMB")) pos = Position.LEFT_THUMB; 
				else if (positions[i].equals("RIGHT_INDEX")) pos = Position.RIGHT_INDEX; 
				else if (positions[i].equals("RIGHT_LITTLE")) pos = Position.RIGHT_LITTLE; 
				else if (positions[i].equals("RIGHT_MIDDLE")) pos = Position.RIGHT_MIDDLE; 
				else if (positions[i].equals("RIGHT_RING")) pos = Position.RIGHT_RING; 
				else if (positions[i].equals("RIGHT_THUMB")) pos = Position.RIGHT_THUMB; 
				else if (positions[i].equals("UNKNOWN")) pos = Position.UNKNOWN;			
								
				//Single template: add BIO and BS value to protobuf
				if(fType != 2){
					// For fType 0 or 1, each index adds one Bio entry with its position, content
					// and bs.
					bioBuilder
					.setPosh(pos);
					
					bioBuilder.setContent(ByteString.
							copyFrom(contents[i]));
					
					bioBuilder
					.setBs(bsValue);
					
					biosBuilder.addBio(bioBuilder);				
				}else{
					//remove \n from the bsValues if present
					String bsValue2 =  firBsValues[i].replaceAll("\n","");
					
					//set FMR value
					bioBuilder
					.setPosh(pos);
				
					// The FMR entry takes contents[i], while the FIR entry below takes
					// firContents[i] at the same index, so both arrays must be aligned.
					bioBuilder.setContent(ByteString.
							copyFrom(contents[i]));
				
					bioBuilder
					.setBs(bsValue);

					//set FIR value
					bioBuilder2
					.setPosh(pos);
			
					bioBuilder2.setContent(ByteString.
						copyFrom(firContents[i]));

					bioBuilder2.setBs(bsValue2);

					//add to protobuf
					biosBuilder.addBio(bioBuilder);
					// With fType 2 each index adds an FMR entry then an FIR entry, so two
					// positions give four Bio entries.
					biosBuilder.addBio(bioBuilder2);
				}
			}
			// The face entry always comes after all finger and iris entries. faceBs must be non-null
			// here.
			if(faceContent!=null && faceContent.length>0){
				//face template
				Bio.Builder bioBuilder = Bio.newBuilder();

				//remove \n from the bsValues if present
				Logger.debug("PidCreator", "BS value = "+faceBs);
				// The face bs loses its line feeds in the same way as the finger values.
				String bsValue =  faceBs.replaceAll("\n","");
				Logger.debug("PidCreator", "Face BS value = "+bsValue);				
				// The face entry always has type FID and position FACE, whatever fType is.
				bioBuilder
				.setType(BioType.FID);
				
				bioBuilder
				.setPosh(Position.FACE);
				
				bioBuilder.setBs(bsValue);
				bioBuilder.setContent(ByteString.
						copyFrom(faceContent));
				biosBuilder.addBio(bioBuilder);
			}
			
			// Bios is attached only inside this branch, so a call with no templates has no Bios.
			builder.setBios(biosBuilder);
		}
		return builder.build();
		}		
	
    
}
