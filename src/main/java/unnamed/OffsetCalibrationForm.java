/*
 * A form for viewing, editing and uploading the offset correction for the current map type. Two
 * decimal fields start from TransformPoint.offsetX and offsetY, indexed by the map type code. Back
 * writes the edited values into those arrays and recenters the map. Upload sends the original
 * start point and the offset-adjusted start pixel to the server. Both commands first move every
 * marker on the mark layer to state 1. A non-negative server result resets that type's offsets to
 * zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class OffsetCalibrationForm extends BaseForm implements CommandListener,NetworkListener {
    public TextField lonField = new TextField("经度", "", 12, TextField.DECIMAL);
    public TextField latField = new TextField("纬度", "", 12, TextField.DECIMAL);
    public Command uploadCmd = new Command("上传", Command.OK, 1);
    public Command backCmd = new Command("返回", Command.BACK, 1);
    
    public OffsetCalibrationForm() {
        super("经纬度偏移校对");
        this.append(lonField);
        this.append(latField);
        byte type = AppController.getZoomBar().getMapTypeCode();
        // The stored offsets are shown after MathUtils.round; each field accepts at most 12
        // characters.
        lonField.setString(MathUtils.round((double) TransformPoint.offsetX[type]) + "");
        latField.setString(MathUtils.round((double) TransformPoint.offsetY[type]) + "");
        addCommand(uploadCmd);
        addCommand(backCmd);
        setCommandListener(this);
    }

     public final void commandAction(Command c, Displayable d) {
        if (c == uploadCmd) {
            // Upload requires right 4 in the settings; without it no request is built and the
            // offsets are untouched.
            if(!AppController.settings.hasRight(4)){
                System.out.println("用户权限 "+AppController.settings.toString());
               CommonUtils.showTipAndWait("你没有上传权限，请与管理员联系！");
               return;
            } 
            byte type = AppController.getZoomBar().getMapTypeCode();
            // Map type codes 0, 1 and 2 are refused before any marker or request is touched.
            if(type == 0||type == 1||type == 2){
                            CommonUtils.showTipAndWait("该地图不支持上传偏移值！");
                            return ;
            }
            MarkerLayer layer = (MarkerLayer) AppController.getZoomBar().findLayer("`MARK_LAYER`");
            Vector v = layer.markers;
            // Each marker's target is moved to state 1, as the back branch also does.
            for (int i = 0; i < v.size(); i++) {
                MapMarker m = (MapMarker) v.elementAt(i);
                m.target.transitionTo((byte)1);
            }
            PixelPoint orignalPoint = AppController.getZoomBar().getStartPoint();            
            PixelPoint startPoint = AppController.getZoomBar().getStartPixel();
            System.out.println("Upload Offset ["+startPoint.pixelX+","+startPoint.pixelY+"] + ["+TransformPoint.offsetX[type]+","+TransformPoint.offsetY [type]+"]");
            // The first pair is the original start point and the second is the start pixel plus
            // the offset; for example, a start pixel of (100, 200) with offsets (3, -2) sends
            // (103, 198). The reply is handled in onResponse.
            AppController.enqueueRequest(0, ServerUrls.addOffsetPointUrl( orignalPoint.pixelX,   orignalPoint.pixelY,
                                                TransformPoint.offsetX[type]+startPoint.pixelX,
                                                 TransformPoint.offsetY[type]+startPoint.pixelY,
                                                AppController.getZoomBar().getMapTypeCode()  ), this);
            CommonUtils.showTipAndWait("处理中，请稍侯！");
        }
        if (c == backCmd) {
             MapController gl = AppController.getZoomBar();
             MarkerLayer layer = (MarkerLayer) gl.findLayer("`MARK_LAYER`");
             Vector v = layer.markers;
             for (int i = 0; i < v.size(); i++) {
                MapMarker m = (MapMarker) v.elementAt(i);                
                m.target.transitionTo((byte)1);
             }
             // An empty field counts as 0. Other text is parsed as a double and truncated toward
             // zero by the int cast, so 2.9 becomes 2 and -2.9 becomes -2.
             String x=this.lonField.getString();
            if("".equals(x))
                x="0";
            String y=this.latField.getString();
            if("".equals(y))
                y="0";
            byte type = gl.getMapTypeCode();
            TransformPoint.offsetX[type] = (int) Double.parseDouble(x);
            TransformPoint.offsetY[type] = (int) Double.parseDouble(y);
            // With the new offsets stored, auto-follow is turned off, the mark selection refreshed
            // and the map recentered on the start point.
            gl.setAutoFollow(false);            
            layer.refreshSelection();
            gl.centerOn(gl.getStartPoint());
            
          
               
            AppController.returnToCanvas();
        }
    }

    public final void onResponse(HttpRequest request) {
         if(request.success){
                Vector list = CommonUtils.parseStringList(request.data);
                // The first field is an integer result. A value of zero or more means success; a
                // negative one is paired with a message in the second field, which is shown as is.
                int result = Integer.parseInt((String)list.elementAt(0));
                if(result>=0){
                    MapController gl = AppController.getZoomBar();
                    byte type = gl.getMapTypeCode();
                    // After a successful upload this type's local offsets are zeroed, and both
                    // auto-follow and tracking are switched off before recentering.
                    TransformPoint.offsetX[type] = 0;
                    TransformPoint.offsetY[type] = 0;
                    gl.setAutoFollow(false);
                    GeoLocator.setTracking(false);
                    MarkerLayer layer = (MarkerLayer) gl.findLayer("`MARK_LAYER`");
                    layer.refreshSelection();
                    gl.centerOn(gl.getStartPoint());
                    CommonUtils.showTipAndWait("处理完成！");
                    AppController.returnToCanvas();
                }else{
                    CommonUtils.showTipAndWait((String)(list.elementAt(1)));
                }
           }else{
                CommonUtils.showTipAndWait("上传失败，请检查网络！");
           }
    }

   
}
