/**
 * 播放声音请求，请只在SoundManager中引用
 */
final class SoundRequest{
    /**
     * 0: args[0] is a resource path; 1: args holds words for VoiceLibrary.
     */
    int kind=0;
    String[] args=null;
    //转发单个字符串
    SoundRequest(int type,String file){
        kind=0;
        args=new String[1];
        args[0]=file;
    }
    
    //转发数组
    SoundRequest(int type,String[] file){
        kind=1;
        args=file;
    }
}
