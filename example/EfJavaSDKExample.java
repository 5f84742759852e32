import cz.galriza.er.java.structures.ERImage;
import cz.galriza.eyeface.java.EfJavaSDK;
import cz.galriza.eyeface.java.structures.EfBoundingBox;

/**
 * Runs the library over the given images as the frames of one video, one second apart:
 * java -cp target/classes example/EfJavaSDKExample.java <ini dir> <config file> <image>...
 */
public class EfJavaSDKExample
{
	public static void main(String[] args) throws Exception
	{
		// The ini dir serves as module dir too.
		EfJavaSDK sdk = new EfJavaSDK(args[0], args[0], args[1]);
		System.out.println("Library version: " + sdk.efGetLibraryVersion());

		for (int i = 2; i < args.length; i++) {
			ERImage frame = new ERImage(args[i]);
			sdk.efMain(frame, new EfBoundingBox(frame.getWidth(), frame.getHeight()), i - 2);
			System.out.println(sdk.efGetTrackInfo());
			sdk.efLogToFileWriteTrackInfo();
			sdk.efLogToServerSendTrackInfo();
		}
		System.out.println(sdk.efLogToServerGetConnectionStatus());
	}
}
