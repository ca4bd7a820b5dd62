/*
 * Converts Finnish map coordinates between WGS84 degrees, TM35FIN (EPSG:3067) and the YKJ grid,
 * and maps grid coordinates to and from map pixels. TM35FIN conversions go through proj4j
 * transforms held in static fields. YKJ conversions go through WGS84 by their own math: a
 * polynomial shift between WGS84 and KKJ geodetic coordinates, a Gauss-Krüger projection in zone
 * 3, and a bisection search for the inverse. Grid arrays hold {easting, northing} and WGS84 arrays
 * hold {latitude, longitude} in degrees. The first grid value picks the system: YKJ eastings carry
 * a 3000000 offset, so smaller values are taken as TM35FIN.
 */
package fi.jalvera.easygo;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

public class CoordCalc {

  /**
   * Shared proj4j objects, created on the first call to WGS84toTM35FIN or TM35FINtoWGS84 and
   * reused by later calls; trans maps WGS84 to TM35FIN and trans2 the reverse.
   */
  static CoordinateTransformFactory ctFactory = null;
  static CRSFactory csFactory = null;
  static CoordinateReferenceSystem wgs84crs = null;
  static CoordinateReferenceSystem tm35fincrs = null;
  static CoordinateTransform trans = null;
  static CoordinateTransform trans2 = null;

  public CoordCalc() {
    
  }

  /**
   * A first value under 3000000 is returned unchanged as already TM35FIN; otherwise the point goes
   * YKJ to WGS84 to TM35FIN, so it gains the rounding of both steps.
   */
  public static int[] YKJtoTM35FIN(int lat, int lon) {
    Log.v("easygo", "YKJtoTM35FIN:BEGIN:" + Double.toString(lat) + ":" + Double.toString(lon));
    int[] tulos;
    if(lat < 3000000) {
      tulos = new int[]{lat, lon};
      Log.v("easygo", "YKJtoTM35FIN:END:" + Integer.toString(tulos[0]) + ":" + Integer.toString(tulos[1]) + ":ALREADYTM35FIN");
    } else {
      double[] tmp = YKJtoWGS84(lat,lon);
      Log.v("easygo", "YKJtoTM35FIN:MIDDLE:" + Double.toString(tmp[0]) + ":" + Double.toString(tmp[1]));
      tulos = WGS84toTM35FIN(tmp[0],tmp[1]);
      Log.v("easygo", "YKJtoTM35FIN:END:" + Integer.toString(tulos[0]) + ":" + Integer.toString(tulos[1]));
    }
    return tulos;
  }

  /**
   * Mirror of YKJtoTM35FIN: a first value above 3000000 is returned unchanged as already YKJ.
   * Exactly 3000000 is converted here, and it is also converted by YKJtoTM35FIN.
   */
  public static int[] TM35FINtoYKJ(int lat, int lon) {
    Log.v("easygo", "TM35FINtoYKJ:BEGIN:" + Integer.toString(lat) + ":" + Integer.toString(lon));
    int[] tulos;
    if(lat > 3000000) {
      tulos = new int[]{lat, lon};
      Log.v("easygo", "TM35FINtoYKJ:END:" + Integer.toString(tulos[0]) + ":" + Integer.toString(tulos[1]) + ":ALREADYYKJ");
    } else {
      double[] tmp = TM35FINtoWGS84(lat,lon);
      Log.v("easygo", "TM35FINtoYKJ:MIDDLE:" + Double.toString(tmp[0]) + ":" + Double.toString(tmp[1]));
      tulos = WGS84toYKJ(tmp[0],tmp[1]);
      Log.v("easygo", "TM35FINtoYKJ:END:" + Integer.toString(tulos[0]) + ":" + Integer.toString(tulos[1]));
    }
    return tulos;
  }
  
  public static int[] WGS84toTM35FIN(double lat, double lon) {
    Log.v("easygo", "WGS84toTM35FIN:BEGIN:" + Double.toString(lat) + ":" + Double.toString(lon));

    if(ctFactory == null) {
      ctFactory = new CoordinateTransformFactory();
    }

    if(csFactory == null) {
      csFactory = new CRSFactory();
    }

    if(wgs84crs == null) {
      wgs84crs = csFactory.createFromName("EPSG:4326");
    }
    
    if(tm35fincrs == null) {
      tm35fincrs = csFactory.createFromName("EPSG:3067");
    }

    if(trans == null) {
      trans = ctFactory.createTransform(wgs84crs, tm35fincrs);
    }
    ProjCoordinate p_dest = new ProjCoordinate();
    ProjCoordinate p_src = new ProjCoordinate();
    // For EPSG:4326 proj4j takes x as longitude and y as latitude, so the arguments are swapped;
    // the result comes back as x easting, y northing.
    p_src.x = lon;
    p_src.y = lat;
    trans.transform(p_src, p_dest);
    // The cast truncates toward zero, dropping the fraction of a metre instead of rounding it.
    int[] tulos = {(int)p_dest.x,(int)p_dest.y};
    Log.v("easygo", "WGS84toTM35FIN:END:" + Integer.toString(tulos[0]) + ":" + Integer.toString(tulos[1]));
    return tulos;
  }

  public static double[] TM35FINtoWGS84(double lat, double lon) {
    Log.v("easygo", "TM35FINtoWGS84:BEGIN:" + Double.toString(lat) + ":" + Double.toString(lon));
    if(ctFactory == null) {
      ctFactory = new CoordinateTransformFactory();
    }
    
    if(csFactory == null) {
      csFactory = new CRSFactory();
    }
    
    if(wgs84crs == null) {
      wgs84crs = csFactory.createFromName("EPSG:4326");
    }
    
    if(tm35fincrs == null) {
      tm35fincrs = csFactory.createFromName("EPSG:3067");
    }
    
    if(trans2 == null) {
      trans2 = ctFactory.createTransform(tm35fincrs, wgs84crs);
    }
    ProjCoordinate p_dest = new ProjCoordinate();
    // The first argument becomes x (easting) and the second y (northing); the output is swapped
    // back into latitude, longitude order.
    trans2.transform(new ProjCoordinate(lat,lon), p_dest);

    double[] tulos = {p_dest.y, p_dest.x};
    Log.v("easygo", "TM35FINtoWGS84:END:" + Double.toString(tulos[0]) + ":" + Double.toString(tulos[1]));
    return tulos;
  }

  public static int CoordToPix(int _coord, int karttaCoordX1, int karttaCoordY1, int karttaCoordX2, int karttaCoordY2, int karttaWidth, int karttaHeight) {
    int tulos;
    double temppi = 0;
    // Only northings exceed 5000000, so the value alone decides the axis. Y1 is the top edge at
    // pixel 0: with Y1 6700000, Y2 6690000 and height 1000, northing 6695000 gives
    // (6700000-6695000)/10000*1000 = 500.
    if(_coord > 5000000) {
      //y
      temppi = _coord - karttaCoordY1;
      temppi = temppi / (karttaCoordY1 - karttaCoordY2);
      temppi = temppi * karttaHeight * -1;
    } else {
      //x
      temppi = _coord - karttaCoordX1;
      temppi = temppi / (karttaCoordX2 - karttaCoordX1);
      temppi = temppi * karttaWidth;
    }
    tulos = (int)Math.round(temppi);
    return tulos;
  }
  public static int PixToCoord(int _pix, boolean tyyppi, int karttaCoordX1, int karttaCoordY1, int karttaCoordX2, int karttaCoordY2, int karttaWidth, int karttaHeight) {
    int tulos;
    double temppi=0;
    // Inverse of CoordToPix with the axis passed explicitly: pixel 500 on a 1000 px high map with
    // Y1 6700000 and Y2 6690000 gives 6700000 - 0.5*10000 = 6695000.
    if(tyyppi) {
      //x
      temppi = _pix/(double)karttaWidth;
      temppi = temppi * (karttaCoordX2-karttaCoordX1);
      temppi = temppi + (karttaCoordX1);
    } else {
      //y
      temppi = _pix/(double)karttaHeight;
      temppi = temppi * (karttaCoordY1 - karttaCoordY2);
      temppi = karttaCoordY1 - temppi;
    }
    tulos = (int)Math.round(temppi);
    return tulos;
  }

  
  public static int[] WGS84toYKJ(double lat, double lon) {
    int n = 3;
    double[] WGSz = new double[2];
    WGSz[0] = deg2rad(lat);
    WGSz[1] = deg2rad(lon);

    double[] KKJz = WGSlalo_to_KKJlalo(WGSz[0],WGSz[1]);
    
    // Zone 3 puts the central meridian at 18 + 9 = 27 degrees east, and KKJLaLo_to_KKJxy adds
    // 3000000 to the easting for it.
    double Long0 = deg2rad(18 + 3 * n);
    double[] YKJz = KKJLaLo_to_KKJxy(KKJz[0], KKJz[1], n, Long0);

    int[] tulos = {(int)YKJz[0],(int)YKJz[1]};
    Log.v("easygocoord", "WGS84toYKJ(" + lat + "," + lon +")=" + tulos[0] + "," + tulos[1]);
    return tulos;
  }
  public static double[] YKJtoWGS84(double x, double y) {
    double[] WGSz;
    if(x < 3000000) {
      //this is already tm35fin
      WGSz = TM35FINtoWGS84(x, y);
    } else {
      //this is really ykj
      int n = 3;
      double Long0 = deg2rad(18 + 3 * n);
      double[] KKJz = KKJxy_to_KKJlalo(x, y, n, Long0);
      double[] YKJz = KKJlalo_to_WGSlalo(KKJz[0],KKJz[1]);
      WGSz = new double[]{rad2deg(YKJz[0]),rad2deg(YKJz[1])};
      Log.v("easygocoord", "YKJtoWGS84(" + x + "," + y +")=" + WGSz[0] + "," + WGSz[1]);
    }
    return WGSz;
  }
  /**
   * Formats decimal degrees as degrees.minutes.seconds with a comma decimal in the seconds: 60.5
   * gives deg 60, min 30, sec 0 and returns "60.30.00,0".
   */
  public static String getWGSString(Double wgs) {
    double deg = Math.floor(wgs);
    double min = (wgs - deg) * 60;
    double sec = (min - Math.floor(min)) * 60;
    
    min = Math.floor(min);

    Log.v("GPRS", "" + wgs + ":" + deg + ":" + min + ":" + sec);
    NumberFormat formatter1 = new DecimalFormat("00");
    NumberFormat formatter2 = new DecimalFormat("00.0");

    String deg_str = formatter1.format(deg);
    String min_str = formatter1.format(min);
    String sec_str = formatter2.format(sec).replace(".", ",");
     
    return (deg_str + "." + min_str + "." + sec_str);    
  }
  
  /**
   * Inverts KKJLaLo_to_KKJxy by search, starting from the box 59 to 70.5 degrees north, 18.5 to 32
   * degrees east. Each of the 34 passes projects the box centre and keeps the 55% of the box on
   * the side of the target, so the span shrinks to about 0.55^34, near 1.5e-9 of its start. The
   * result never leaves the starting box, so targets outside it end up near its edge.
   */
  private static double[] KKJxy_to_KKJlalo(double INPx, double INPy,int zone,double Long0) {
    double[] tulos = new double[2];
    double TMPLa = 0;
    double TMPLo = 0;
    double MinLa = deg2rad(59.0);
    double MaxLa = deg2rad(70.5);
    double MinLo = deg2rad(18.5);
    double MaxLo = deg2rad(32.0);

    double DeltaLa;
    double DeltaLo;
    for(int ii=1;ii<35;ii++) {
      DeltaLa = MaxLa-MinLa;
      DeltaLo = MaxLo-MinLo;
      TMPLa = MinLa + 0.5*DeltaLa;
      TMPLo = MinLo + 0.5*DeltaLo;
      double[] KKJt = KKJLaLo_to_KKJxy(TMPLa,TMPLo,zone,Long0);
      // Index 1 is the northing and index 0 the easting, so latitude is steered by y and longitude
      // by x; the 10% overlap keeps a target near the centre inside the next box.
      if(KKJt[1]<INPy) {
        MinLa = MinLa + 0.45 * DeltaLa;
      } else {
        MaxLa = MinLa + 0.55 * DeltaLa;
      }
      if(KKJt[0]<INPx) {
        MinLo = MinLo + 0.45 * DeltaLo;
      } else {
        MaxLo = MinLo + 0.55 * DeltaLo;
      }
    }

    tulos[0] = TMPLa;
    tulos[1] = TMPLo;
    
    return tulos;
  }
  private static double[] KKJLaLo_to_KKJxy(double INPLa, double INPLo, int zone, double Long0) {
    
    double[] OUT = new double[2];
    double Lo = INPLo - Long0;
    // International (Hayford) ellipsoid, the one KKJ is defined on; n and A1 to A4 feed the
    // meridian arc series that gives the northing in OUT[1].
    double a = 6378388;
    double f = 1/(double)297;
    double b = (1-f)*a;
    double bb = b*b;
    double c = (a/b)*a;
    double ee = ((a*a) - bb)/bb;
    double n = (a-b)/(a+b);
    double nn = n*n;

    double NN = ee*Math.cos(INPLa)*Math.cos(INPLa);

    double LaF = Math.atan(Math.tan(INPLa)/Math.cos(Math.sqrt(1+NN)*Lo));

    double t = Math.tan(Lo)*Math.cos(LaF)/Math.sqrt(1+ee*Math.cos(LaF)*Math.cos(LaF));
    double A = a / (1 + n);
    double A1 = A * (1 + nn / 4 + nn * nn / 64);
    double A2 = (1.5) * A * n * (1 - nn / 8);
    double A3 = (0.9375) * A * nn * (1 - nn / 4);
    double A4 = (35 * A / 48) * nn * n;
    OUT[1] = A1 * LaF - A2 * Math.sin(2 * LaF) + A3 * Math.sin(4 * LaF) - A4 * Math.sin(6 * LaF);
    // log(sqrt(1+t*t)+t) is asinh(t); 500000 is the false easting and zone*1000000 the zone
    // offset, so zone 3 gives 3500000 on the central meridian.
    OUT[0] = (c * Math.log(Math.sqrt(1+(t*t))+t) + 500000) + zone * 1000000;
    return OUT;
  }
  private static double[] WGSlalo_to_KKJlalo(double INPWGSLa, double INPWGSLo) {

    double La = rad2deg(INPWGSLa);
    double Lo = rad2deg(INPWGSLo);

    double a0 = -1.24766;
    double a1 = 0.269941;
    double a2 = -0.191342;
    double a3 = -0.00356086;
    double a4 = 0.00122353;
    double a5 = 0.000335456;
    double b0 = 28.6008;
    double b1 = -1.14139;
    double b2 = 0.581329;
    double b3 = 0.0152376;
    double b4 = -0.0118166;
    double b5 = -0.000826201;

    // Quadratic in degrees giving the latitude shift in arcseconds; at 60 N, 25 E it comes to
    // about -0.61.
    double dLa = a0 + a1 * La + a2 * Lo + a3 * La * La + a4 * La * Lo + a5 * Lo * Lo;

    // Arcseconds are turned into radians by converting as degrees and dividing by 3600, so the
    // shift can be added to the radian input.
    double fLa = deg2rad(dLa) / 3600;

    double dLo = b0 + b1 * La + b2 * Lo + b3 * La * La + b4 * La * Lo + b5 * Lo * Lo;

    double fLo = deg2rad(dLo) / 3600;

    double[] KKJ = new double[]{INPWGSLa + fLa,INPWGSLo + fLo};
    
    return KKJ;
  }

  /**
   * Reverse shift with coefficients close to the negated ones above, evaluated at the KKJ point,
   * so a round trip lands close to, not exactly on, the start.
   */
  private static double[] KKJlalo_to_WGSlalo(double INPKKJLa, double INPKKJLo) {

    double La = rad2deg(INPKKJLa);
    double Lo = rad2deg(INPKKJLo);

    double a0 = 1.24867;
    double a1 = -0.269982;
    double a2 = 0.19133;
    double a3 = 0.00356119;
    double a4 = -0.00122312;
    double a5 = -0.000335514;
    double b0 = -28.6111;
    double b1 = 1.14183;
    double b2 = -0.581428;
    double b3 = -0.0152421;
    double b4 = 0.0118177;
    double b5 = 0.000826646;

    double dLa = a0 + a1 * La + a2 * Lo + a3 * La * La + a4 * La * Lo + a5 * Lo * Lo;

    dLa = deg2rad(dLa) / 3600;

    double dLo = b0 + b1 * La + b2 * Lo + b3 * La * La + b4 * La * Lo + b5 * Lo * Lo;

    dLo = deg2rad(dLo) / 3600;

    double[] WGS = new double[] {INPKKJLa + dLa,INPKKJLo + dLo};

    return WGS;
  }

  private static double deg2rad(double deg) {
    return Math.PI * deg / 180;
  }

  private static double rad2deg(double rad) {
    return 180 * rad / Math.PI;
  }

  /**
   * Log form of the inverse hyperbolic tangent; finite only for inputs strictly between -1 and 1.
   */
  private static double atanh(double temp1) {
    double tulos;
    tulos = 0.5 * Math.log((1 + temp1) / (1 - temp1));
    return tulos;
  }

  /**
   * Exponential forms of cosh and sinh; large inputs overflow Math.exp to infinity.
   */
  private static double cosh(double temp1) {
    double tulos;
    tulos = (Math.exp(temp1) + Math.exp(-temp1)) / 2;
    return tulos;
  }

  private static double sinh(double temp1) {
    double tulos;
    tulos = (Math.exp(temp1) - Math.exp(-temp1)) / 2;
    return tulos;
  }
}
